/*
 * Binds reminder times for the edit fragment the same way as the add-medication adapter. In
 * addition, every bind copies the whole strings list into the fragment's gridTimes.
 */
package cm.medicine.reminder.views.fragments.home

import android.widget.ImageView
import android.widget.TextView

import cm.medicine.reminder.R
import cm.medicine.reminder.supports.adapter.Adapter
import cm.medicine.reminder.supports.listener.onRiminderListener
import cm.medicine.reminder.views.view_holder.ListReminderViewHolder

import java.util.ArrayList

class MedicineEditReminderAdapter(private val fragment: MedicineEditFramgent, private val strings: ArrayList<String>, layoutId: Int, viewHolderClass: Class<*>, modelClass: Class<*>, list: List<String>) : Adapter<String, ListReminderViewHolder>(layoutId, viewHolderClass, modelClass, list){

    override fun bindView(holder: ListReminderViewHolder?, model: String, position: Int) {
        // The cast throws if the fragment does not implement onRiminderListener.
        holder?.onBind(fragment.context, model, fragment as onRiminderListener)
        // fragment.gridTimes is refilled from the grid on every bind, so a row bound again is not
        // added twice and a removed time goes.
        fragment.gridTimes.clear()
        fragment.gridTimes.addAll(strings)
        holder?.itemView?.let {
            it.findViewById<ImageView>(R.id.imageView_cancel)?.let {
                it.setOnClickListener {
                    val timeText = holder.itemView?.findViewById<TextView>(R.id.reminder1)?.text
                    val time = timeText.toString()
                    // Removal changes strings only. gridTimes catches up on the rebind that
                    // notifyDataSetChanged triggers, e.g. after the second of three times is
                    // removed, both lists hold the same two times once a row binds again.
                    if (time.trim() != "Add") {
                        strings.removeAt(position)
                        this@MedicineEditReminderAdapter.notifyDataSetChanged()
                    }
                }
            }
        }

    }
}
