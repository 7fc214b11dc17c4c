/*
 * Binds each reminder time string to a ListReminderViewHolder, with the fragment as its
 * onRiminderListener. Each row's cancel icon removes that time from strings and refreshes the
 * list.
 */
package cm.medicine.reminder.views.fragments.home

import android.widget.ImageView
import android.widget.TextView

import cm.medicine.reminder.R
import cm.medicine.reminder.supports.adapter.Adapter
import cm.medicine.reminder.supports.listener.onRiminderListener
import cm.medicine.reminder.views.view_holder.ListReminderViewHolder

import java.util.ArrayList

class AddMedicationReminderAdapter(private val fragment: AddMedicationFragment, private val strings: ArrayList<String>, layoutId: Int, viewHolderClass: Class<*>, modelClass: Class<*>, list: List<String>) : Adapter<String, ListReminderViewHolder>(layoutId, viewHolderClass, modelClass, list){

    override fun bindView(holder: ListReminderViewHolder?, model: String, position: Int) {
        // The cast throws if the fragment does not implement onRiminderListener.
        holder?.onBind(fragment.context, model, fragment as onRiminderListener)
        holder?.itemView?.let {
            it.findViewById<ImageView>(R.id.imageView_cancel)?.let {
                it.setOnClickListener {
                    val timeText = holder.itemView?.findViewById<TextView>(R.id.reminder1)?.text
                    val time = timeText.toString()
                    // A row whose text trims to "Add" is kept. Other rows are removed at the
                    // position captured when they were bound; notifyDataSetChanged then rebinds
                    // every row with its new position, e.g. after removing index 1 of three, the
                    // third time is rebound at index 1.
                    if (time.trim() != "Add"){
                        strings.removeAt(position)
                        this@AddMedicationReminderAdapter.notifyDataSetChanged()
                    }
                }
            }
        }

    }
}
