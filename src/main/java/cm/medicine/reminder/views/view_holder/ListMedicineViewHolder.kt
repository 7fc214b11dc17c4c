/*
 * Binds one reminder row of a RecyclerView. onBind looks up the medicine and every reminder
 * sharing the row's id_reminder in the DatabaseHandler, then fills the card's texts, type icon and
 * weekday circles. The card has a collapsible detail section, parent_detail, which a tap on the
 * card toggles and the skip button only collapses. Both read the section's current visibility, so
 * the holder stores no expanded state of its own. The edit icon writes to SessionData before
 * MainActivity switches fragments, and onBind must run before any listener fires, since it sets
 * context.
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
 * Each bind looks up every view again with findViewById and attaches new listeners, so a recycled
 * holder gets closures over the current medicine and reminder.
 */
class ListMedicineViewHolder(view: View):RecyclerView.ViewHolder(view){

    /**
     * Set from onBind's argument with !!, so a null context throws at the start of the bind; the
     * click handlers and initViewSchedule read it later, and the edit handler casts it to
     * MainActivity.
     */
    lateinit var context: Context

    fun onBind(context: Context?, dataModel:Reminder?,database:DatabaseHandler?,listener: onClickDoneSkip){
        this.context = context!!

        // Both lookups use the row's id_reminder, so the medicine and the full list of reminder
        // times come from the same id.
        val medicine : Medicines? = database?.getMedicineById(dataModel?.id_reminder)
        val listReminder : ArrayList<Reminder> = database?.getAllReminderById(dataModel?.id_reminder) as ArrayList<Reminder>
        Log.d("TAGDATABASE","data reminder : ${Gson().toJson(listReminder)}")
        val lengthReminder = listReminder.size

        var strReminder = ""
        // Joins the reminder times with a comma and a space and no leading separator; for example,
        // times 08:00 and 20:00 give "08:00, 20:00", and an empty list leaves the string empty.
        for (i in 0 until lengthReminder){
            strReminder += if(i == 0) listReminder.get(i).reminder else ", ${listReminder.get(i).reminder}"
        }

        val id = medicine?.id
        val session = SessionData(this.context)


        val medicine_name = medicine?.name
        val when_status = medicine?.whenStatus
        // These string templates print "null" for a missing medicine or field instead of throwing;
        // for example, inventory 10 and unit ml give "10 ml".
        val inventory = "${medicine?.inventory} ${medicine?.unit}"
        val dosage = "${medicine?.dosage} ${medicine?.unit}"
        val time = dataModel?.reminder
        val note = medicine?.note
        val liquid : Int? = medicine?.liquid
        val capsule : Int? = medicine?.capsule
        val pills : Int? = medicine?.pills
        val senin : Int? = dataModel?.monday
        val selasa : Int? = dataModel?.tuesday
        val rabu : Int? = dataModel?.wednesday
        val kamis : Int? = dataModel?.thursday
        val jumat : Int? = dataModel?.friday
        val sabtu : Int? = dataModel?.saturday
        val minggu : Int? = dataModel?.sunday

        itemView.findViewById<TextView>(R.id.time).text = time
        itemView.findViewById<TextView>(R.id.medicine_name).text = medicine_name

        // A blank, whitespace-only or missing status hides the label with INVISIBLE, so it still
        // keeps its space in the layout.
        if(when_status?.trim()?.isNotEmpty() == true){
            itemView.findViewById<TextView>(R.id.note_taken).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.note_taken).text = "Taken $when_status"
        }else{
            itemView.findViewById<TextView>(R.id.note_taken).visibility = View.INVISIBLE
        }

        itemView.findViewById<TextView>(R.id.note).text = note
        itemView.findViewById<TextView>(R.id.textView_inventory_large).text = "Inventory : $inventory"
        itemView.findViewById<TextView>(R.id.textView_dosage_large).text = "Dosage : $dosage"

        itemView.findViewById<TextView>(R.id.reminder).text = "Reminder : $strReminder"
        // The first flag equal to 1 wins, in the order liquid, capsule, pills; if none is 1, the
        // icon background is left unchanged.
        when {
            liquid == 1 -> itemView.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(this.context, R.drawable.ic_liquid_clicked)
            capsule == 1 -> itemView.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(this.context, R.drawable.ic_capsule_clicked)
            pills == 1 -> itemView.findViewById<ImageView>(R.id.icon).background = ContextCompat.getDrawable(this.context, R.drawable.ic_pills_clicked)
        }

        // Colours the seven weekday circles from the reminder's day flags; dataModel!! throws here
        // for a null reminder.
        initViewSchedule(this.context,dataModel!!)

        itemView.findViewById<CardView>(R.id.root_item).setOnClickListener {
            showExpandableCard()
        }

        // The action tag and the medicine with its reminder are written to SessionData before
        // MainActivity replaces the fragment; medicine!! throws if the lookup found no medicine.
        itemView.findViewById<ImageView>(R.id.edit).setOnClickListener {
            session.saveAction("fromEdit")
            session.saveDataDetail(medicine!!,dataModel)
            (this.context as MainActivity).changeFragment(MedicineEditFramgent())
        }

        // Skip only collapses the detail section through showExpandableCardSkip.
        itemView.findViewById<AppCompatButton>(R.id.button_skip).setOnClickListener {
            showExpandableCardSkip()
        }
    }

    /**
     * Toggles parent_detail between GONE and VISIBLE. Expanding animates through a delayed
     * transition on the root layout, while collapsing switches straight to GONE. Any state other
     * than GONE, including INVISIBLE, counts as expanded and collapses on the next tap.
     */
    private fun showExpandableCard() {
        val expandCardView = itemView.findViewById<LinearLayout>(R.id.parent_detail)
        if (expandCardView.visibility == View.GONE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                val root = itemView.findViewById<RelativeLayout>(R.id.root)
                TransitionManager.beginDelayedTransition(root)
                expandCardView.visibility = View.VISIBLE
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                expandCardView.visibility = View.GONE
            }
        }
    }

    /**
     * Works one way: it collapses parent_detail when it is visible and does nothing otherwise, so
     * repeated taps leave it collapsed.
     */
    private fun showExpandableCardSkip(){
        val expandCardView = itemView.findViewById<LinearLayout>(R.id.parent_detail)
        if(expandCardView.visibility == View.VISIBLE){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                expandCardView.visibility = View.GONE
            }
        }
    }

    /**
     * Each weekday flag that equals exactly 1 paints its circle blue, and any other value, such as
     * 0 or 2, paints it gray. The circles are found inside the item_day_large container. All seven
     * days are set on every bind, so a recycled holder does not keep the previous row's colours.
     */
    private fun initViewSchedule(context: Context,dataModel: Reminder){


        if (dataModel.monday == 1){
            setBackgroundDay(context,itemView.findViewById<View>(R.id.item_day_large).findViewById<TextView>(R.id.day_mo),true)
        }else{
            setBackgroundDay(context,itemView.findViewById<View>(R.id.item_day_large).findViewById<TextView>(R.id.day_mo),false)
        }

        if (dataModel.tuesday == 1){
            setBackgroundDay(context,itemView.findViewById<View>(R.id.item_day_large).findViewById<TextView>(R.id.day_tu),true)
        }else{
            setBackgroundDay(context,itemView.findViewById<View>(R.id.item_day_large).findViewById<TextView>(R.id.day_tu),false)
        }

        if (dataModel.wednesday == 1){
            setBackgroundDay(context,itemView.findViewById<View>(R.id.item_day_large).findViewById<TextView>(R.id.day_wed),true)
        }else{
            setBackgroundDay(context,itemView.findViewById<View>(R.id.item_day_large).findViewById<TextView>(R.id.day_wed),false)
        }

        if (dataModel.thursday == 1){
            setBackgroundDay(context,itemView.findViewById<View>(R.id.item_day_large).findViewById<TextView>(R.id.day_th),true)
        }else{
            setBackgroundDay(context,itemView.findViewById<View>(R.id.item_day_large).findViewById<TextView>(R.id.day_th),false)
        }

        if (dataModel.friday == 1){
            setBackgroundDay(context,itemView.findViewById<View>(R.id.item_day_large).findViewById<TextView>(R.id.day_fri),true)
        }else{
            setBackgroundDay(context,itemView.findViewById<View>(R.id.item_day_large).findViewById<TextView>(R.id.day_fri),false)
        }

        if (dataModel.saturday == 1){
            setBackgroundDay(context,itemView.findViewById<View>(R.id.item_day_large).findViewById<TextView>(R.id.day_sat),true)
        }else{
            setBackgroundDay(context,itemView.findViewById<View>(R.id.item_day_large).findViewById<TextView>(R.id.day_sat),false)
        }

        if (dataModel.sunday == 1){
            setBackgroundDay(context,itemView.findViewById<View>(R.id.item_day_large).findViewById<TextView>(R.id.day_su),true)
        }else{
            setBackgroundDay(context,itemView.findViewById<View>(R.id.item_day_large).findViewById<TextView>(R.id.day_su),false)
        }

    }

    /**
     * Replaces the view's whole background drawable rather than tinting it: blue when status is
     * true, gray otherwise.
     */
    private fun setBackgroundDay(context: Context, view: View,status: Boolean){
        if(status){
            view.background = ContextCompat.getDrawable(context,R.drawable.view_circle_blue)
        }else{
            view.background = ContextCompat.getDrawable(context,R.drawable.view_circle_gray)
        }
    }

}
