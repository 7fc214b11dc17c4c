/*
 * Binds one reminder row of the medicine list. onBind uses DatabaseHandler to look up the medicine
 * and every reminder that shares the row's reminder id. It fills the text fields, picks the form
 * icon, and colours the seven weekday circles through initViewSchedule and setBackgroundDay.
 * Tapping the card toggles the detail panel, and the skip button only collapses it. The edit icon
 * stores the action and the medicine/reminder pair in SessionData, then asks MainActivity to show
 * the edit fragment. The context kept by onBind is read by the click handlers, so onBind must run
 * before any click.
 */
package cm.medicine.reminder.views.view_holder

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.transition.TransitionManager
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import cm.medicine.reminder.R
import cm.medicine.reminder.models.sqlite.Reminder
import cm.medicine.reminder.supports.data.DatabaseHandler
import cm.medicine.reminder.supports.data.SessionData
import cm.medicine.reminder.supports.listener.onClickDoneSkip
import cm.medicine.reminder.views.activities.MainActivity
import cm.medicine.reminder.views.fragments.home.MedicineEditFramgent

import com.google.gson.Gson

class ListAllMedicineViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Reassigned on every bind; the edit click casts it to MainActivity, so the bound context must
     * be that activity.
     */
    lateinit var context: Context

    fun onBind(context: Context?, model: Reminder?,
               database: DatabaseHandler?,
               listener: onClickDoneSkip) {
        // A null context is rejected at once, since the lateinit field and every drawable lookup
        // below need it.
        if (context == null) {
            throw NullPointerException()
        }
        this.context = context
        val medicine = database?.getMedicineById(model?.id_reminder)
        // The cast fails when database is null or the lookup yields null, so a handler must be
        // passed even though the parameter is nullable.
        val allReminder = database?.getAllReminderById(model?.id_reminder) as ArrayList<Reminder>

        Log.d("TAGDATABASE", "data reminder : ${Gson().toJson(allReminder)}")

        // Joins the times with ", ": times "08:00" and "20:00" give "08:00, 20:00". An empty list
        // leaves "", because the range 0..-1 is empty.
        var reminderTimes = ""
        for (i in 0..(allReminder.size - 1)) {
            reminderTimes += if (i != 0) ", ${allReminder[i].reminder}" else allReminder[i].reminder
        }

        val id = medicine?.id
        val session = SessionData(this.context)
        val name = medicine?.name
        val takenStatus = medicine?.whenStatus
        val inventory = medicine?.inventory
        val time = model?.reminder
        val note = medicine?.note
        val isLiquid = medicine?.liquid
        val isCapsule = medicine?.capsule
        val isPills = medicine?.pills
        val isMonday = model?.monday
        val isTuesday = model?.tuesday
        val isWednesday = model?.wednesday
        val isThursday = model?.thursday
        val isFriday = model?.friday
        val isSaturday = model?.saturday
        val isSunday = model?.sunday

        // Shows this row's own time, while reminder_all lists every time stored under the same id.
        itemView.findViewById<TextView>(R.id.time_all).text = time
        itemView.findViewById<TextView>(R.id.medicine_name_all).text = name
        // If the medicine lookup returned null, the string template prints the text "null" rather
        // than failing.
        itemView.findViewById<TextView>(R.id.note_taken_all).text = "Taken ${takenStatus}"
        itemView.findViewById<TextView>(R.id.note_all).text = note
        itemView.findViewById<TextView>(R.id.inventory_all).text = "Inventory : ${inventory}"
        itemView.findViewById<TextView>(R.id.reminder_all).text = "Reminder : ${reminderTimes}"

        // Only the first flag equal to 1 is used, in the order liquid, capsule, pills. With no
        // flag set, the icon keeps whatever background it had before, which can come from an
        // earlier row since holders are recycled.
        if (isLiquid == 1) itemView.findViewById<ImageView>(R.id.icon_all).background = ContextCompat.getDrawable(this.context, R.drawable.ic_liquid_clicked)
        else if (isCapsule == 1) itemView.findViewById<ImageView>(R.id.icon_all).background = ContextCompat.getDrawable(this.context, R.drawable.ic_capsule_clicked)
        else if (isPills == 1) itemView.findViewById<ImageView>(R.id.icon_all).background = ContextCompat.getDrawable(this.context, R.drawable.ic_pills_clicked)

        // model must be non-null from here on; the !! throws otherwise.
        initViewSchedule(this.context, model!!)

        // The listeners are set again on each bind, so they capture the current medicine and model
        // rather than those of a previous row.
        itemView.findViewById<CardView>(R.id.root_item_all)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        showExpandableCard()
                    }

                })

        itemView.findViewById<ImageView>(R.id.imageView_edit)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // The action and the data are saved to SessionData before the fragment
                        // change. medicine!! throws if no medicine was found for this id.
                        session.saveAction("fromEdit")
                        session.saveDataDetail(medicine!!, model)
                        (this@ListAllMedicineViewHolder.context as MainActivity).changeFragment(MedicineEditFramgent())
                    }

                })

        // Skip only collapses the detail panel and does nothing else in this class.
        itemView.findViewById<AppCompatButton>(R.id.button_skip_all)
                .setOnClickListener { showExpandableCardSkip() }


    }

    /**
     * Toggles parent_detail_all. GONE becomes VISIBLE with an animated transition on root_all, and
     * any other state becomes GONE without animation. Below KitKat neither branch changes
     * anything.
     */
    private fun showExpandableCard() {
        var card = itemView.findViewById<LinearLayout>(R.id.parent_detail_all)
        if (card.visibility == View.GONE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                TransitionManager.beginDelayedTransition(itemView.findViewById<RelativeLayout>(R.id.root_all))
                itemView.findViewById<LinearLayout>(R.id.parent_detail_all).visibility = View.VISIBLE
            }

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                itemView.findViewById<LinearLayout>(R.id.parent_detail_all).visibility = View.GONE
            }
        }
    }

    /**
     * Hides the panel only when it is visible. An already hidden panel is left alone, and below
     * KitKat nothing happens.
     */
    private fun showExpandableCardSkip() {
        var card = itemView.findViewById<LinearLayout>(R.id.parent_detail_all)
        if (card.visibility == View.VISIBLE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                itemView.findViewById<LinearLayout>(R.id.parent_detail_all).visibility = View.GONE
            }
        }
    }


    /**
     * Each weekday flag equal to 1 paints its circle blue, and any other value paints it gray.
     * Both branches set a background, so a recycled row never keeps an old colour.
     */
    private fun initViewSchedule(context: Context, model: Reminder) {
        if (model.monday == 1) this.setBackgroundDay(context, itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_mo), true) else setBackgroundDay(context, itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_mo), false)
        if (model.tuesday == 1) this.setBackgroundDay(context, itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_tu), true) else setBackgroundDay(context, itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_tu), false)
        if (model.wednesday == 1) this.setBackgroundDay(context, itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_wed), true) else setBackgroundDay(context, itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_wed), false)
        if (model.thursday == 1) this.setBackgroundDay(context, itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_th), true) else setBackgroundDay(context, itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_th), false)
        if (model.friday == 1) this.setBackgroundDay(context, itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_fri), true) else setBackgroundDay(context, itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_fri), false)
        if (model.saturday == 1) this.setBackgroundDay(context, itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_sat), true) else setBackgroundDay(context, itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_sat), false)
        if (model.sunday == 1) this.setBackgroundDay(context, itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_su), true) else setBackgroundDay(context, itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_su), false)
    }

    /**
     * true selects the blue circle drawable, and false selects the gray one.
     */
    private fun setBackgroundDay(context: Context, view: View, status: Boolean) {
        if (status) {
            view.background = ContextCompat.getDrawable(context, R.drawable.view_circle_blue)
        } else {
            view.background = ContextCompat.getDrawable(context, R.drawable.view_circle_gray)
        }
    }
}
