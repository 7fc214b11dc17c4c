package cm.medicine.reminder.views.fragments.home

import android.app.Dialog
import android.view.View
import kotlin.jvm.internal.Ref

/**
 * The dialog is read from the holder at click time, so it may be assigned after this listener is
 * created.
 */
class CancelDialogClickListener(private val alertDialog: Ref.ObjectRef<*>) : View.OnClickListener {
    override fun onClick(v: View?) {
        (alertDialog.element as Dialog).cancel()
    }

}
