/*
 * Handles three kinds of broadcast for the reminder features. After boot, it reloads every active
 * reminder from the database and re-arms each selected weekday, and it re-arms the drink reminder
 * when the stored remindMe value is not "0". A drink broadcast prunes yesterday's counter key,
 * shows a notification and re-arms itself, or it cancels the chain when remindMe is "0". Any other
 * action is treated as a medicine alarm: its action string is the request code, its extras carry
 * the key, title and schedule, and it re-arms only while the medicine's inventory is non-zero.
 */
package cm.medicine.reminder.supports.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import cm.medicine.reminder.models.sqlite.Medicines
import cm.medicine.reminder.models.sqlite.Reminder
import cm.medicine.reminder.supports.NotificationHelper
import cm.medicine.reminder.supports.Utils
import cm.medicine.reminder.supports.data.DatabaseHandler
import cm.medicine.reminder.supports.data.SessionData
import cm.medicine.reminder.views.activities.MainActivity

import java.util.Calendar

class AlarmReceiver() : BroadcastReceiver() {
    /**
     * Set at the start of each onReceive, together with databaseHandler; setMedicineReminder and
     * setAlarm read both, so they must not run before a broadcast arrives.
     */
    lateinit var context: Context
    var TAG = "AlarmReceiver"
    lateinit var databaseHandler: DatabaseHandler

    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        databaseHandler = DatabaseHandler(context)
        SessionData(context)

        Utils.Logger("DATESETALARM", "Udah jalan : " + intent.toString())
        val remindMe = Utils.getSession(context).remindMe
        // A broadcast with no action does nothing at all.
        if (intent.action != null) {
            if (intent.action.equals("android.intent.action.BOOT_COMPLETED", ignoreCase = true)) {
                Utils.Logger(TAG, "onReceive: BOOT_COMPLETED")
                setMedicineReminder()
                // remindMe is stored as a string and is converted with toLong before it is handed
                // to setReminderDrink.
                if (remindMe != "0") {
                    val notificationHelper = NotificationHelper()
                    notificationHelper.setReminderDrink(
                        context, AlarmReceiver::class.java, remindMe.toLong()
                    )
                }
            } else if (intent.action.equals(NotificationHelper().REMINDER_DRINK, ignoreCase = true)) {
                // Once today's counter key exists, yesterday's entry is removed. This keeps only
                // the current day's count.
                val date =
                    Utils.getDate(Calendar.getInstance().time)
                val yesterday = Utils.getYesterdayDateString()
                if (Utils.getSession(context).hasKeyToday(date)) {
                    Utils.getSession(context).removeKey(yesterday)
                }
                // getTodayCounter returns 0 when no count is stored for today; the value is only
                // logged here.
                val drinkCup = Utils.getSession(context).getTodayCounter(date)
                Utils.Logger("DATESETALARM", "drinkCup : $drinkCup")
                Utils.Logger("DATESETALARM", "remindMe : $remindMe")
                // Showing and re-arming happen together, so each delivered drink alarm schedules
                // the next one; a "0" value ends the chain instead.
                if (remindMe != "0") {
                    NotificationHelper().showNotification(
                        context, MainActivity::class.java,
                        "Time To Drink Water", "Don't forget to drink water.", true
                    )
                    NotificationHelper().setReminderDrink(
                        context, AlarmReceiver::class.java, remindMe.toLong()
                    )
                } else {
                    NotificationHelper().cancelReminderDrink(context, AlarmReceiver::class.java)
                }
            } else {
                // Anything without a medKey extra is ignored, so unrelated actions stop here.
                if (!intent.hasExtra("medKey")) {
                    return
                }

                val key = intent.getStringExtra("medKey")
                val title = intent.getStringExtra("title")
                val requestCode: String = intent.action
                // The action string must be a decimal integer, which is used as the request code
                // for cancelReminder; parseInt throws NumberFormatException otherwise.
                val reqCode = Integer.parseInt(requestCode)
                val db = DatabaseHandler(context)
                // Missing hour, min or day extras fall back to 0.
                val hourSchedule = intent.getIntExtra("hour", 0)

                val minSchedule = intent.getIntExtra("min", 0)
                val daySchedule = intent.getIntExtra("day", 0)
                val medicine: Medicines = db.getMedicineById(key)
                Utils.Logger("DATESETALARM", "drinkCup : $key")
                Utils.Logger("DATESETALARM", "remindMe : $title")
                if (medicine.inventory != null) {
                    val inventory: String = medicine.inventory
                    // The stock is stored as a string. For example, "3" shows the notification and
                    // re-arms with the same hour, minute, day, key and title, while "0" cancels
                    // the alarm under reqCode. A non-numeric value makes parseInt throw.
                    val inventoryCount = Integer.parseInt(inventory)
                    if (inventoryCount != 0) {
                        NotificationHelper().showNotification(
                            context, MainActivity::class.java,
                            "Time To Drink $title", "Please check your medicine list.", false
                        )
                        NotificationHelper().setReminder(
                            context, AlarmReceiver::class.java,
                            hourSchedule, minSchedule, daySchedule, key, title
                        )
                    } else {
                        Utils.Logger("DATESETALARM", "inventory 0")
                        NotificationHelper().cancelReminder(context, AlarmReceiver::class.java, reqCode)
                    }
                } else {
                    Utils.Logger("DATESETALARM", "inventory null")
                    NotificationHelper().cancelReminder(context, AlarmReceiver::class.java, reqCode)
                }
            }
        }
    }

    /**
     * For each active reminder, looks up its medicine by getId_reminder() and splits the "HH:mm"
     * reminder time, so "08:30" gives hour 8 and min 30. It then passes these to setAlarm with the
     * medicine's id and name.
     */
    fun setMedicineReminder() {
        val list: List<Reminder> = databaseHandler.allActiveReminder

        for (reminder in list) {

            val medicine: Medicines = databaseHandler.getMedicineById(reminder.getId_reminder())

            val temp: String = reminder.getReminder()
            // A time without a colon leaves c with one element, so c[1] throws.
            val c = temp.split(":")
            val hour = Integer.parseInt(c[0])
            val min = Integer.parseInt(c[1])
            val medKey: String = medicine.getId()
            val title: String = medicine.getName()


            setAlarm(hour,min, medKey, title,reminder)
        }
    }

    // Schedules one reminder per selected weekday (1 = Monday ... 7 = Sunday).
    private fun setAlarm(hour: Int, min: Int, key: String, title: String, reminder: Reminder) {
        // Each day flag is checked on its own and must equal 1; a reminder with Monday and Friday
        // set calls setReminder twice, with day 1 and day 5, both at the same hour and minute.
        if (reminder.getMonday() ==1) {
            val notificationHelper = NotificationHelper()
            notificationHelper.setReminder(
                context, AlarmReceiver::class.java,
                hour, min, 1, key, title
            )
        }

        if (reminder.getTuesday() ==1) {
            val notificationHelper = NotificationHelper()
            notificationHelper.setReminder(
                context, AlarmReceiver::class.java,
                hour, min, 2, key, title
            )
        }

        if (reminder.getWednesday()==1) {
            val notificationHelper = NotificationHelper()
            notificationHelper.setReminder(
                context, AlarmReceiver::class.java,
                hour, min, 3, key, title
            )
        }

        if (reminder.getThursday()==1) {
            val notificationHelper = NotificationHelper()
            notificationHelper.setReminder(
                context, AlarmReceiver::class.java,
                hour, min, 4, key, title
            )
        }

        if (reminder.getFriday() == 1) {
            val notificationHelper = NotificationHelper()
            notificationHelper.setReminder(
                context, AlarmReceiver::class.java,
                hour, min, 5, key, title
            )
        }

        if (reminder.getSaturday()==1) {
            val notificationHelper = NotificationHelper()
            notificationHelper.setReminder(
                context, AlarmReceiver::class.java,
                hour, min, 6, key, title
            )
        }

        if (reminder.getSunday()==1) {
            val notificationHelper = NotificationHelper()
            notificationHelper.setReminder(
                context, AlarmReceiver::class.java,
                hour, min, 7, key, title
            )
        }
    }
}
