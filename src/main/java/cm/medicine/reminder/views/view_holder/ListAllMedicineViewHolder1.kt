/*
 * Binds one medicine to a list row: it loads the medicine's reminders from the database, joins
 * their times into one string, fills the name, note, inventory and type icon, and marks weekday
 * circles from the first reminder. onBind sets the context and wires every click listener, so it
 * must run before any click is handled. Tapping the card expands or collapses a detail panel, and
 * the skip button only collapses it. The edit icon writes the medicine and its first reminder to
 * SessionData and then asks MainActivity to show the edit fragment.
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
import cm.medicine.reminder.models.sqlite.Medicines
import cm.medicine.reminder.models.sqlite.Reminder
import cm.medicine.reminder.supports.data.DatabaseHandler
import cm.medicine.reminder.supports.data.SessionData
import cm.medicine.reminder.supports.listener.onClickDoneSkip
import cm.medicine.reminder.views.activities.MainActivity
import cm.medicine.reminder.views.fragments.home.MedicineEditFramgent

import com.google.gson.Gson

/**
 * A row holder whose content and click handlers are all set inside onBind.
 */
class ListAllMedicineViewHolder1(view : View) : RecyclerView.ViewHolder(view){

    /**
     * Assigned at the start of onBind and used by the drawable lookups and the edit click, so it
     * must not be read before the first bind.
     */
    lateinit var context : Context

    fun onBind(
        context : Context?,
        model: Medicines?,
        database: DatabaseHandler?,
        listener : onClickDoneSkip
    ){

        this.context = context!!
        var timeString = ""
        // Reminders are fetched by the medicine id on every bind, so each row shows the database
        // state at the time it is bound.
        val data = database?.getAllReminderById(model?.id) as ArrayList<Reminder>
        Log.d("TAGDATABASE","data reminder : "+Gson().toJson(data))
        // Joins the reminder times with ", " and no leading separator: for example, "08:00" and
        // "20:00" become "08:00, 20:00", and an empty list leaves the string blank.
        for (i in 0 until data.size){
            timeString = timeString + (if (i == 0) data[i].reminder else ", "+data[i].reminder)
        }
        val session = SessionData(this.context)
        val medicineNameString = model?.name
        val noteTakenString = model?.whenStatus
        val inventoryString = model?.inventory
        val noteMedicineString = model?.note
        val liquid = model?.liquid
        val capsule = model?.capsule
        val pills = model?.pills

        itemView.findViewById<TextView>(R.id.time_all).text = timeString
        itemView.findViewById<TextView>(R.id.medicine_name_all).text = medicineNameString
        // A note made only of spaces counts as empty. INVISIBLE, unlike GONE, keeps the label's
        // space in the layout.
        if (noteTakenString?.trim()?.isNotEmpty() == true){
            itemView.findViewById<TextView>(R.id.note_taken_all).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.note_taken_all).text = "Taken $noteTakenString"
        }else{
            itemView.findViewById<TextView>(R.id.note_taken_all).visibility = View.INVISIBLE
        }
        itemView.findViewById<TextView>(R.id.note_all).text = noteMedicineString
        itemView.findViewById<TextView>(R.id.inventory_all).text = "Inventory : $inventoryString"
        itemView.findViewById<TextView>(R.id.reminder_all).text = "Reminder : $timeString"

        // The type flags are checked in the order liquid, capsule, pills, so the first flag equal
        // to 1 picks the icon. If none equals 1, the icon background is left as it already was.
        if (liquid != null && liquid == 1){
            itemView.findViewById<ImageView>(R.id.icon_all).background = ContextCompat.getDrawable(this.context,
                R.drawable.ic_liquid_clicked)
        }else if (capsule != null && capsule == 1){
            itemView.findViewById<ImageView>(R.id.icon_all).background = ContextCompat.getDrawable(this.context,
                R.drawable.ic_capsule_clicked)
        }else if (pills != null && pills == 1){
            itemView.findViewById<ImageView>(R.id.icon_all).background = ContextCompat.getDrawable(this.context,
                R.drawable.ic_pills_clicked)
        }

        // The day schedule is taken from the first reminder of the medicine. One saved without a
        // time has none: a blank one (no day, active, never done) stands in, also for the edit.
        val first = data.getOrElse(0) { Reminder(model?.id, "", 0, 0, 0, 0, 0, 0, 0, 1, "0", "") }
        initViewSchedule(this.context, first)

        // A tap on the card toggles the detail panel.
        itemView.findViewById<CardView>(R.id.root_item_all).setOnClickListener {
            showExpandableCard()
        }

        itemView.findViewById<ImageView>(R.id.imageView_edit).setOnClickListener {

            // The action tag and the detail data are saved before the fragment changes. The
            // context is cast to MainActivity, so the holder must live inside that activity.
            session.saveAction("fromEdit")
            session.saveDataDetail(model!!, first)
            (this.context as MainActivity).changeFragment(MedicineEditFramgent())
        }

        // The skip button collapses an open panel and does nothing more.
        itemView.findViewById<AppCompatButton>(R.id.button_skip_all).setOnClickListener {
            showExpandableCardSkip()
        }

    }

    /**
     * Expands with an animated transition on the root layout and collapses without one. Below
     * KitKat, the checks stop both changes, so the panel keeps its state.
     */
    private fun showExpandableCard(){
        if (itemView.findViewById<LinearLayout>(R.id.parent_detail_all).visibility == View.GONE){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                TransitionManager.beginDelayedTransition(itemView.findViewById<RelativeLayout>(R.id.root_all))
                itemView.findViewById<LinearLayout>(R.id.parent_detail_all).visibility = View.VISIBLE
            }
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                itemView.findViewById<LinearLayout>(R.id.parent_detail_all).visibility = View.GONE
            }
        }
    }

    /**
     * Only ever hides the panel. If the panel is already GONE, nothing happens.
     */
    private fun showExpandableCardSkip(){
        if (itemView.findViewById<LinearLayout>(R.id.parent_detail_all).visibility == View.VISIBLE){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                itemView.findViewById<LinearLayout>(R.id.parent_detail_all).visibility = View.GONE
            }
        }
    }

    /**
     * Each weekday flag equal to 1 gives a blue circle, and any other value gives gray. Every day
     * is set on each bind, so no colour from an earlier bind of this row remains.
     */
    private fun initViewSchedule(context: Context, model: Reminder){
        if (model.monday == 1){ itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_mo).setBackgroundDay(context,true) }
        else{ itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_mo).setBackgroundDay(context,false) }
        if (model.tuesday == 1){ itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_tu).setBackgroundDay(context,true) }
        else{ itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_tu).setBackgroundDay(context,false) }
        if (model.wednesday == 1){ itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_wed).setBackgroundDay(context,true) }
        else{ itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_wed).setBackgroundDay(context,false) }
        if (model.thursday == 1){ itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_th).setBackgroundDay(context,true) }
        else{ itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_th).setBackgroundDay(context,false) }
        if (model.friday == 1){ itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_fri).setBackgroundDay(context,true) }
        else{ itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_fri).setBackgroundDay(context,false) }
        if (model.saturday == 1){ itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_sat).setBackgroundDay(context,true) }
        else{ itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_sat).setBackgroundDay(context,false) }
        if (model.sunday == 1){ itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_su).setBackgroundDay(context,true) }
        else{ itemView.findViewById<View>(R.id.item_day_all).findViewById<TextView>(R.id.day_su).setBackgroundDay(context,false) }
    }

    /**
     * Swaps the background of the day view between the blue and gray circle drawables, based on
     * status.
     */
    private fun View.setBackgroundDay(context : Context, status: Boolean){
        if (status){
            background = ContextCompat.getDrawable(context, R.drawable.view_circle_blue)
        }else{
            background = ContextCompat.getDrawable(context, R.drawable.view_circle_gray)
        }
    }
}
