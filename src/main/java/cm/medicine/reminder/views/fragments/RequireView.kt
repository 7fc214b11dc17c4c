package cm.medicine.reminder.views.fragments

import android.support.v4.app.Fragment
import android.view.View

/**
 * The fragment's root view, for fragments of support-fragment 28.0.0, which has no requireView().
 * Throws while there is no view (before onCreateView returns or after onDestroyView).
 */
fun Fragment.requireView(): View =
    view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")
