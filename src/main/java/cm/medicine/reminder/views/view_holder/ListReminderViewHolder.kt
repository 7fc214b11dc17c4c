/*
 * Fills one reminder row of a RecyclerView from a single string and wires its tap. An empty string
 * or any casing of "Add" renders the same placeholder: the text "Add" with the ic_sort_down icon.
 * Any other string shows itself with the ic_cancel_black_14dp icon. The click handler repeats the
 * same test, so a placeholder tap calls onAddReminder and a reminder tap calls onEdit; koma1 ends
 * up hidden in every branch.
 */
package cm.medicine.reminder.views.view_holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cm.medicine.reminder.R
import cm.medicine.reminder.supports.listener.onRiminderListener

class ListReminderViewHolder(view: View) :
    RecyclerView.ViewHolder(view) {

    fun onBind(
        context: Context?,
        reminder: String,
        listener: onRiminderListener
    ) {
        if(reminder.isEmpty()){
            itemView.findViewById<TextView>(R.id.reminder1).text = "Add"
            itemView.findViewById<ImageView>(R.id.imageView_cancel).setImageResource(R.drawable.ic_sort_down)
            itemView.findViewById<TextView>(R.id.koma1).visibility = View.GONE
        }
        else{
            // Case is ignored, so "add" or "ADD" also become the placeholder rather than a
            // reminder with that text.
            if(reminder.equals("Add",true)){
                itemView.findViewById<TextView>(R.id.reminder1).text = "Add"
                itemView.findViewById<ImageView>(R.id.imageView_cancel).setImageResource(R.drawable.ic_sort_down)
                itemView.findViewById<TextView>(R.id.koma1).visibility = View.GONE
            }
            else{
                itemView.findViewById<TextView>(R.id.reminder1).text = reminder
                itemView.findViewById<ImageView>(R.id.imageView_cancel).setImageResource(R.drawable.ic_cancel_black_14dp)
                itemView.findViewById<TextView>(R.id.koma1).visibility = View.GONE
            }
        }


        if (adapterPosition == 2) {
            itemView.findViewById<TextView>(R.id.koma1).visibility = View.GONE
        }

        // setOnClickListener replaces the listener from an earlier bind, so a recycled holder
        // reacts only to the reminder it was last bound with.
        itemView.findViewById<TextView>(R.id.reminder1).setOnClickListener {

            if(reminder.isEmpty()){
                listener.onAddReminder()
            }
            else{
                if(reminder.equals("Add",true)){
                    listener.onAddReminder()
                }
                else{
                    // adapterPosition is read at tap time, so it follows moves made after binding;
                    // RecyclerView reports NO_POSITION (-1) once the item has been removed.
                    listener.onEdit(adapterPosition)
                }
            }

        }
    }

}
