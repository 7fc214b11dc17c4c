/*
 * Binds one settings row by showing the model's name, then choosing between the parent_action area
 * and a star from the session's isPremium flag. Premium sessions always see the action area with
 * the star removed. Otherwise, only the entry with code 3 shows the star in place of its action
 * area.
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
import cm.medicine.reminder.models.SettingsList
import cm.medicine.reminder.supports.Utils

class SettingViewHolder(view: View) :
    RecyclerView.ViewHolder(view) {

    fun onBind(context: Context, model: SettingsList) {
        itemView.findViewById<TextView>(R.id.name).text =
            model.name

        // The context must be an Activity, or this cast throws ClassCastException.
        Utils.setTheme(context as Activity)
        val session = Utils.getSession(context)
        val isPremium = session.isPremium
        if (isPremium) {
            itemView.findViewById<RelativeLayout>(R.id.parent_action).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.star).visibility = View.GONE
        } else if (!isPremium) {
            // Only code 3 is locked; any other code, such as 2 or 4, keeps its action area, and
            // its star stays INVISIBLE but still takes up space.
            if (model.code == 3) {
                itemView.findViewById<RelativeLayout>(R.id.parent_action).visibility =
                    View.INVISIBLE
                itemView.findViewById<ImageView>(R.id.star).visibility = View.VISIBLE
            } else {
                itemView.findViewById<RelativeLayout>(R.id.parent_action).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.star).visibility = View.INVISIBLE
            }
        }
    }
}
