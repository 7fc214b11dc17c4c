package cm.medicine.reminder.views.fragments.home

import android.app.PendingIntent
import android.content.Intent
import android.view.View
import android.widget.TextView
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import cm.medicine.reminder.R
import cm.medicine.reminder.models.sqlite.Reminder
import cm.medicine.reminder.supports.NotificationUtils
import cm.medicine.reminder.supports.Utils
import cm.medicine.reminder.views.activities.MainActivity
import java.util.Random

class DoneClickListener(private val adapter: MedicineListAdapter, private val model: Reminder?, private val textInventory: TextView?) : View.OnClickListener {
    override fun onClick(v: View?) {

        val medicine = adapter.fragment.database.getMedicineById(model?.id_reminder)
        val id = medicine?.id
        // Built before the dose is subtracted, so the label shows the stock held before this
        // intake.
        val inv = "${medicine?.inventory} ${medicine?.unit}"
        val reminderTime = model?.reminder
        // Inventory is stored as text, so a non-numeric value makes parseInt throw. Example: "10"
        // with dosage 2 gives 8; "1" with dosage 2 gives 0, as no stock is left.
        val currentInventory = (Integer.parseInt(medicine?.inventory) - medicine?.dosage!!).coerceAtLeast(0)
        textInventory?.text = "Inventory $inv"
        // No stock left takes this branch, a last dose smaller than the dosage included.
        if (currentInventory == 0) {
            // Deletes the medicine, records the done date, then deletes its reminders, so no
            // reminder is left for a medicine that is gone.
            adapter.fragment.database?.deleteMedicineById(id)
            adapter.fragment.database?.addDoneSkipDate(this@DoneClickListener.model, Utils.getSession(adapter.fragment.activity!!).todayDate)
            adapter.fragment.database?.deleteReminderById(id)
            Utils.Logger("LOGSTRINGREMINDER", " oke delete : inventory = " + currentInventory)
            adapter.fragment.doneSkipReminder(medicine, this@DoneClickListener.model, "Done")
            adapter.fragment.deleteMedicineCallApi(medicine.userMedicineId)

            if (currentInventory <= medicine.notifyMeWhen!!) {
                // A random id keeps each low-stock notification and its PendingIntent separate; a
                // repeated value replaces the earlier one.
                val notiId = Random().nextInt()

                val notificationUtils = NotificationUtils(adapter.fragment.activity!!)
                val builder = notificationUtils.getOnFinishNotif(medicine.name + " is running Low", currentInventory.toString() + " " + medicine.unit + " are left")
                val intent = Intent(adapter.fragment.activity, MainActivity::class.java)
                val pi = PendingIntent.getActivity(adapter.fragment.activity, notiId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_CANCEL_CURRENT)
                builder.setContentIntent(pi)
                builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                builder.setColor(ContextCompat.getColor(adapter.fragment.activity!!, R.color.yellow))
                notificationUtils.manager.notify(notiId, builder.build())

            }

        } else {

            Utils.Logger("LOGSTRINGREMINDER", " oke update : inventory = " + currentInventory)
            adapter.fragment.database.updateInventoryById(id, currentInventory.toString())
            adapter.fragment.database.updateStatusByIdAndReminder(id, reminderTime)
            adapter.fragment.database?.addDoneSkipDate(this@DoneClickListener.model, Utils.getSession(adapter.fragment.activity!!).todayDate)

            if (currentInventory <= medicine.notifyMeWhen!!) {
                val notiId = Random().nextInt()

                val notificationUtils = NotificationUtils(adapter.fragment.activity!!)
                val builder = notificationUtils.getOnFinishNotif(medicine.name + " is running Low", currentInventory.toString() + " " + medicine.unit + " are left")
                val intent = Intent(adapter.fragment.activity, MainActivity::class.java)
                val pi = PendingIntent.getActivity(adapter.fragment.activity, notiId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_CANCEL_CURRENT)
                builder.setContentIntent(pi)
                builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                builder.setColor(ContextCompat.getColor(adapter.fragment.activity!!, R.color.yellow))
                notificationUtils.manager.notify(notiId, builder.build())

            }

            adapter.fragment.doneSkipReminder(medicine, this@DoneClickListener.model, "Done")

        }


        // Reloads the list from the database after all writes above; the broadcast then tells
        // other listeners of ACTION_UPDATE_DATABASE.
        adapter.fragment.setList()

        val intent = Intent()
        intent.action = Utils.ACTION_UPDATE_DATABASE
        adapter.fragment.activity?.sendBroadcast(intent)

        // The fragment's context must be MainActivity, or this cast throws.
        if (!Utils.getSession(adapter.fragment.context!!).isPremium) {
            (adapter.fragment.context as MainActivity).showAdmobInterstitial()
        }

    }


}
