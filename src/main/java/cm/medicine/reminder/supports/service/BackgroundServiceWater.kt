package cm.medicine.reminder.supports.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

import cm.medicine.reminder.supports.NotificationHelper
import cm.medicine.reminder.supports.Utils
import cm.medicine.reminder.supports.data.DatabaseHandler

import java.util.Calendar

class BackgroundServiceWater: Service() {
    val reminder: String by lazy { Utils.getSession(baseContext).remindMe }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    val database : DatabaseHandler by lazy { DatabaseHandler(baseContext) }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val setDay = Utils.getDay(Calendar.getInstance().time)
        val setDate = Utils.getDate(Calendar.getInstance().time)
        var list = database.getAllReminder(setDay,setDate)
        for (m in list){
            val id = m.id_reminder
            val medicine = database.getMedicineById(id)
            var name = medicine.name
            val hour_minute = m.reminder
            // Today's weekday, 1 = Monday ... 7 = Sunday: every row listed here is taken today.
            val day = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday").indexOf(setDay) + 1
            val splitted = hour_minute.split(":")
            // reminder must be "H:M" with numeric parts; anything else makes toInt or the index
            // throw and stops the whole loop.
            val hour = splitted[0].toInt()
            val minute = splitted[1].toInt()

            // The code setReminder gives this medicine's alarm at this time and day.
            var alarmId = NotificationHelper().requestCode(hour, minute, day, id)
            var n = NotificationHelper()
            // Reminders for which isAlarmSet reports true for this id are not scheduled again.
            if (!n.isAlarmSet(this,alarmId)){
                NotificationHelper().setReminder(this,AlarmReceiver::class.java,hour,minute,day,id,name)
                        }

        }

        // START_STICKY: the system may restart the service with a null intent after killing it.
        return Service.START_STICKY
    }
}
