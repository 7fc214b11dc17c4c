package cm.medicine.reminder.views.fragments.home

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import cm.medicine.reminder.alarm.R
import cm.medicine.reminder.models.sqlite.Reminder
import cm.medicine.reminder.supports.adapter.Adapter
import cm.medicine.reminder.supports.listener.onClickDoneSkip
import cm.medicine.reminder.views.view_holder.ListMedicineViewHolder

class MedicineListAdapter(val fragment: TodayFragment, listRef: MutableList<*>, layoutId: Int, viewHolder: Class<*>, modelClass:Class<*>, data:MutableList<*>)
    : Adapter<Reminder, ListMedicineViewHolder>(layoutId, viewHolder, modelClass, data) {
    
    private var listRef = listRef

    override fun bindView(holder: ListMedicineViewHolder?, model: Reminder?, position: Int) {

        // The fragment must implement onClickDoneSkip, or this cast throws.
        holder?.onBind(fragment.context,model, fragment.database, fragment as onClickDoneSkip)


        val textInventory = holder?.itemView?.findViewById(R.id.inventory) as? TextView
        val buttonDone = holder?.itemView?.findViewById(cm.medicine.reminder.R.id.button_done) as? Button
        val buttonSkip = holder?.itemView?.findViewById(R.id.button_skip) as? Button
        val edit = holder?.itemView?.findViewById(R.id.edit) as? ImageView
        val delete = holder?.itemView?.findViewById(cm.medicine.reminder.R.id.delete) as? ImageView

        // Rows are reused, so the edit icon is made visible again on every bind.
        edit?.visibility = View.VISIBLE

        // Listeners are rebuilt on every bind so a recycled row acts on the reminder it now shows,
        // not the one it showed before.
        delete?.setOnClickListener(DeleteMedicineClickListener(this, model))

        buttonDone?.setOnClickListener(DoneClickListener(this, model, textInventory))

        buttonSkip?.setOnClickListener(SkipClickListener(this, model))

    }


}
