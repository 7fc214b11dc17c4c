/*
 * Shows, in the parent's screen, the reminders that getAllActiveReminder returns instead of the
 * medicines, keeping the parent's layout, broadcast receiver, refresh on resume and onClick
 * redraw.
 */
package cm.medicine.reminder.views.fragments.home

import android.support.v7.widget.RecyclerView

import cm.medicine.reminder.R
import cm.medicine.reminder.models.sqlite.Reminder
import cm.medicine.reminder.supports.adapter.Adapter
import cm.medicine.reminder.views.view_holder.ListAllMedicineViewHolder

/**
 * MainActivity's "All Medication" screen: the same list screen as the Medicine Reminder tab, with
 * one row per stored reminder.
 */
class AllMedicineReminderFragment : MedicineReminderFragment() {

    override fun setList() {
        // A copy, so the adapter's list changes only when setList runs again, on resume or on an
        // ACTION_UPDATE_DATABASE broadcast.
        val reminders = ArrayList(database.getAllActiveReminder())
        adapter = object : Adapter<Reminder, ListAllMedicineViewHolder>(R.layout.item_list_all_medicine,
                ListAllMedicineViewHolder::class.java, Reminder::class.java, reminders) {
            override fun bindView(holder: ListAllMedicineViewHolder?, model: Reminder?, position: Int) {
                holder?.onBind(context, model, database, this@AllMedicineReminderFragment)
            }
        }
        view?.findViewById<RecyclerView>(R.id.recyclerView_all_medicine)?.adapter = adapter
    }
}
