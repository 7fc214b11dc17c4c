package cm.medicine.reminder.views.fragments.home

import android.content.Intent
import android.view.View
import cm.medicine.reminder.models.sqlite.Reminder
import cm.medicine.reminder.supports.Utils
import cm.medicine.reminder.views.activities.MainActivity

class SkipClickListener(private val adapter: MedicineListAdapter, private val model: Reminder?) : View.OnClickListener {
    override fun onClick(v: View?) {

        val medicine = adapter.fragment.database.getMedicineById(model?.id_reminder)
        val id = medicine?.id
        val reminderTime = model?.reminder
        // Skipping leaves inventory unchanged; only the reminder status and today's done/skip date
        // are recorded.
        adapter.fragment.database.updateStatusByIdAndReminder(id, reminderTime)
        adapter.fragment.database?.addDoneSkipDate(this@SkipClickListener.model, Utils.getSession(adapter.fragment.activity!!).todayDate)
        adapter.notifyDataSetChanged()

        // The list is reloaded from the database here, after notifyDataSetChanged has redrawn the
        // old rows.
        adapter.fragment.setList()

        val intent = Intent()
        intent.action = Utils.ACTION_UPDATE_DATABASE
        adapter.fragment.activity?.sendBroadcast(intent)

        adapter.fragment.doneSkipReminder(medicine, this@SkipClickListener.model, "Skip")

        // The fragment's context must be MainActivity, or this cast throws.
        if (!Utils.getSession(adapter.fragment.context!!).isPremium) {
            (adapter.fragment.context as MainActivity).showAdmobInterstitial()
        }

    }


}
