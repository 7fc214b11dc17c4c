package cm.medicine.reminder.views.fragments.home

import android.view.View
import cm.medicine.reminder.models.sqlite.Reminder

class DeleteMedicineClickListener(private val adapter: MedicineListAdapter, private val model: Reminder?) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The reminder's id_reminder is used as the medicine id; if no medicine matches, id!!
        // throws.
        val medicine = adapter.fragment.database.getMedicineById(model?.id_reminder)
        val id = medicine?.id
        adapter.fragment.openDeleteMedicineDialog(id!!, medicine.userMedicineId)
    }

}
