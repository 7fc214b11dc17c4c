/*
 * When clicked, dismisses the Dialog held in a Ref.ObjectRef; the ref is read at click time.
 */
package cm.medicine.reminder.views.fragments.home

import android.app.Dialog
import android.view.View

import kotlin.jvm.internal.Ref

class MedicineEditEatingDialogClickListener(private val alertDialog: Ref.ObjectRef<*>) : View.OnClickListener {

    override fun onClick(view: View) {
        (alertDialog.element as Dialog).dismiss()

    }
}
