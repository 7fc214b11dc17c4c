/*
 * Schedules, cancels and checks AlarmManager broadcasts for medicine and drink reminders, and
 * opens the reminder screen. Each medicine alarm is keyed by a request code built from medKey,
 * weekday, hour and minute, and its intent action is that code as a string. Android matches
 * PendingIntents by request code, component and action, not extras. So setReminder, both
 * cancelReminder overloads and isAlarmSet must rebuild the same code and action to reach the same
 * alarm. The drink reminder uses one fixed code and action and a delay given in minutes.
 */
package cm.medicine.reminder.supports

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import cm.medicine.reminder.supports.service.AlarmReceiver
import cm.medicine.reminder.views.activities.NotifikasiActivity
import java.util.Calendar

class NotificationHelper{
    /**
     * Fixed code shared by setReminderDrink and cancelReminderDrink, so there is at most one drink
     * alarm; scheduling again replaces the previous one.
     */
    val DRINK_REMINDER_CODE = 10001
    var REMINDER_DRINK = "reminderDrink"

    //this function used for drink reminder
    fun setReminderDrink(context: Context, cls: Class<*>, delay : Long) {
        Utils.Logger("DATESETALARM", "oke masuk")
        Utils.Logger("DATESETALARM", "Delay Drink : $delay menit")

        // enable a receiver
        val receiver = ComponentName(context, cls)
        // The receiver component is enabled before scheduling so it can receive the broadcast.
        val pm = context.packageManager
        pm.setComponentEnabledSetting(
            receiver,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
        val intent = Intent(context, cls)
        intent.action = REMINDER_DRINK
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            DRINK_REMINDER_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Delay is in minutes on the boot-time clock, so wall-clock changes don't shift it; e.g.
        // delay 30 gives now + 1,800,000 ms, and Long arithmetic avoids Int overflow.
        val triggerTime = SystemClock.elapsedRealtime() + delay*1000*60
        val mAlarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // use the most precise alarm API available on this SDK level
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Before KitKat, plain set is already exact.
            mAlarmManager[AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime] = pendingIntent
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From M on, this variant also fires while the device is in Doze.
            mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent)
        }
    }

    fun setReminder(context: Context, cls: Class<*>, hour: Int,
                    min: Int, day: Int, medKey : String, title:String) {

        // The code comes from requestCode below. medKey must parse as a Long or this throws.
        // cancelReminder recomputes the code the same way, so both must receive identical inputs.
        var requestCode = requestCode(hour, min, day, medKey)
        // Maps day 1..7 to Calendar constants, so day 1 is MONDAY (2) and day 7 is SUNDAY (1).
        var cal_day = when(day){
            1 -> 2
            2 -> 3
            3 -> 4
            4 -> 5
            5 -> 6
            6 -> 7
            7 -> 1
            else -> 0
        }
        // cal methods
        val now = Calendar.getInstance()
        val calendar = Calendar.getInstance()
        // Setting DAY_OF_WEEK stays in the current week, so the result may already be in the past.
        calendar.set(Calendar.DAY_OF_WEEK, cal_day)
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, min)
        calendar.set(Calendar.SECOND, 0)
        calendar[Calendar.MILLISECOND] = 0
        // E.g. now Wednesday 10:00, target day 1 at 8:30 gives this week's Monday, which is past,
        // so it moves to next Monday; the same weekday with a passed time also moves a week ahead.
        if (calendar.before(now)) {
            // if date is before current date, go to next week
            calendar.add(Calendar.WEEK_OF_YEAR, 1)
        }

        Utils.Logger("DATESETALARM", " date : ${calendar.time}, now: ${now.time}" )

        val receiver = ComponentName(context, cls)
        val pm = context.packageManager
        pm.setComponentEnabledSetting(
            receiver,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )

        val intent = Intent(context, cls)
        // The action makes each code's intent distinct, because extras are ignored when
        // PendingIntents are matched.
        intent.action = requestCode.toString()
        // These extras travel with the broadcast to the receiver.
        intent.putExtra("medKey", medKey)
        intent.putExtra("title", title)
        intent.putExtra("hour", hour)
        intent.putExtra("min", min)
        intent.putExtra("day", day)

        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, and
        // scheduling it replaces that intent's earlier alarm.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val mAlarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // use the most precise alarm API available on this SDK level
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // RTC_WAKEUP uses wall-clock millis from calendar and wakes the device.
            mAlarmManager[AlarmManager.RTC_WAKEUP, calendar.timeInMillis] =
                pendingIntent
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mAlarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                pendingIntent
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAlarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                pendingIntent
            )
        }

        // test code to check alarm is still running or not
        val pendingIntentTestAlarm = PendingIntent.getBroadcast(context, requestCode, Intent(calendar.timeInMillis.toString()), PendingIntent.FLAG_UPDATE_CURRENT)
        if(pendingIntentTestAlarm!=null){
            Utils.Logger("DATESETALARM", "Oke mantap")
        }
    }

    fun cancelReminderDrink(context: Context, cls: Class<*>) {
        Utils.Logger("DATESETALARM", "oke dicancel drink")
        val intent = Intent(context, cls)
        intent.action = REMINDER_DRINK
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            DRINK_REMINDER_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancel finds the alarm through the matching code and action set in setReminderDrink.
        am.cancel(pendingIntent)
    }

    fun cancelReminder(context: Context, cls: Class<*>, hour:Int, min:Int,day:Int, medKey: String, title: String) {
        Utils.Logger("DATESETALARM", "oke dicancel medicine from edit $hour,$min,$day,$medKey")
        // Hour, min, day and medKey must equal those used in setReminder, or a different code is
        // produced and nothing is cancelled; title doesn't affect the match.
        var requestCode = requestCode(hour, min, day, medKey)
        val intent = Intent(context, cls)
        intent.action = requestCode.toString()
        intent.putExtra("medKey", medKey)
        intent.putExtra("title", title)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pendingIntent)
    }

    /**
     * For callers that hold only the code; builds the same component and action as setReminder.
     */
    fun cancelReminder(context: Context, cls: Class<*>, requestCode:Int) {
        Utils.Logger("DATESETALARM", "oke dicancel medicine from service")
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            Intent(context, cls).setAction(requestCode.toString()),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pendingIntent)
    }

    // One code per medicine, weekday and time: the minute of the week (day 1..7, so below
    // 8 * 1440) plus medKey in steps of 8 * 1440, truncated to Int. For example, 8:30 on day 1
    // with medKey 100 gives 1,153,950.
    fun requestCode(hour: Int, min: Int, day: Int, medKey: String) =
        (medKey.toLong() * 8 * 1440 + day * 1440 + hour * 60 + min).toInt()

    fun isAlarmSet(context: Context, requestCode: Int): Boolean {
        // Only matches alarms scheduled with AlarmReceiver as the class.
        val intent = Intent(context, AlarmReceiver::class.java).setAction(requestCode.toString())
        val pendingIntent =
            PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE)
        return pendingIntent != null
    }

    fun showNotification(context: Context, cls: Class<*>, title : String, content : String, isFromDrink:Boolean) {
        val notificationIntent  = Intent(context, NotifikasiActivity::class.java)
        notificationIntent.putExtra("title", title)
        notificationIntent.putExtra("content", content)
        // NEW_TASK is required to start an activity from a context that is not an Activity, such
        // as a receiver.
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(notificationIntent)
    }
}
