/*
 * Binds one ringtone row by showing the model's name, then choosing between the parent_action area
 * and a star from the session's isPremium flag. Premium sessions see the action area with the star
 * removed. Other sessions get the action area only for low codes and the star otherwise.
 */
package cm.medicine.reminder.views.view_holder

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import cm.medicine.reminder.R
import cm.medicine.reminder.models.RingtonesList
import cm.medicine.reminder.supports.Utils

class RingtoneViewHolder(view: View) :
    RecyclerView.ViewHolder(view) {

    fun onBind(context: Context, model: RingtonesList, position: Int) {
        itemView.findViewById<TextView>(R.id.name)
            .text = model.name

        val session = Utils.getSession(context)
        // The cast throws ClassCastException unless context is an Activity.
        Utils.setTheme(context as Activity)

        val isPremium = session.isPremium
        if (isPremium) {
            itemView.findViewById<RelativeLayout>(R.id.parent_action)
                .visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.star)
                .visibility = View.GONE
        } else if (!isPremium) {
            // For example, codes 0, 1 and 2 keep the action area while code 3 swaps it for the
            // star; INVISIBLE keeps each hidden view's space, so rows stay aligned.
            if (model.code <= 2) {
                itemView.findViewById<RelativeLayout>(R.id.parent_action)
                    .visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.star)
                    .visibility = View.INVISIBLE
            } else {
                itemView.findViewById<RelativeLayout>(R.id.parent_action)
                    .visibility = View.INVISIBLE
                itemView.findViewById<ImageView>(R.id.star)
                    .visibility = View.VISIBLE
            }
        }
    }
}
