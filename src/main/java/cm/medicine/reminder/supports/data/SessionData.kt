/*
 * Keeps app session state in one SharedPreferences file: reminder time and status, drink-water
 * counters and capacity, theme, premium, vibration and ringtone values, and one medicine with its
 * reminder serialized to JSON. Reads go straight to session, and writes go through the one editor
 * created with it. Each save/get pair agrees only through a shared key string, and the getter's
 * default decides what a missing key reads as. Gson, built in init, converts the detail models
 * both ways. The clear methods drop fixed groups of keys, while destroySessaion empties the whole
 * file.
 */
package cm.medicine.reminder.supports.data

import android.content.Context
import android.content.SharedPreferences

import cm.medicine.reminder.models.sqlite.Medicines
import cm.medicine.reminder.models.sqlite.Reminder

import com.google.gson.Gson

/**
 * Wraps the private preferences file "session7". Every setter writes
 * through the shared editor and calls apply(), which updates memory at once and writes to disk in
 * the background.
 */
class SessionData(context: Context) {
    var session: SharedPreferences = context.getSharedPreferences("session7", Context.MODE_PRIVATE)
    /**
     * Every setter reuses this one Editor, and apply() commits whatever edits are staged on it, so
     * a put made without apply would go out with the next setter's apply.
     */
    var editor: SharedPreferences.Editor = session.edit()
    var gson: Gson? = null

    fun saveFromSetting(status: Boolean) {
        editor.putBoolean("fromSetting", status)
        editor.apply()
    }

    fun isFromSetting(): Boolean {
        return session.getBoolean("fromSetting", false)
    }


    fun getConsentValue(): Boolean {
        return session.getBoolean("consentValue", false)
    }

    fun setConsentValue(value: Boolean) {
        editor.putBoolean("consentValue", value)
        editor.apply()
    }
    init {
        gson = Gson()
    }

    // Intentionally does nothing.
    fun saveReminder(reminder: String) {

    }

    fun saveReminderStatus(status: Boolean) {
        editor.putBoolean("reminder_status", status)
        editor.apply()
    }

    fun isAllowedAutoRun(): Boolean {
        return session.getBoolean("allowedAutoRun", false)
    }

    /**
     * This only ever sets the flag to true; no method here writes false, so only
     * removeKey("allowedAutoRun") or destroySessaion resets it.
     */
    fun setAllowedAutoRun(){
        editor.putBoolean("allowedAutoRun", true)
        editor.apply()
    }

    fun getReminderStatus():Boolean{
        return session.getBoolean("reminder_status",false)
    }
    fun setDelay(delay:Long){
        editor.putLong("long_delay", delay)
        editor.apply()
    }


    fun getDelay():Long{
        return session.getLong("long_delay",0L)
    }

    fun setHour(hour:Int){
        editor.putInt("hour_time", hour)
        editor.apply()
    }
    fun getHour():Int{
        // The default is 20 when the key is unset, so after resetTime the stored time reads back
        // as 20:00 (getMinute gives 0) and getReminderStatus gives false.
        return session.getInt("hour_time",20)
    }


    fun setMinute(minute:Int){
        editor.putInt("minute_time", minute)
        editor.apply()
    }
    fun getMinute():Int{
        return session.getInt("minute_time",0)
    }
    fun resetTime(){
        editor.remove("reminder_status")
        editor.remove("hour_time")
        editor.remove("minute_time")
        editor.apply()
    }

    fun saveTheme(theme: String) {
        editor.putString("nameTheme", theme)
        editor.apply()
    }

    fun savePremium(status: Boolean) {
        editor.putBoolean("statusPremium", status)
        editor.apply()
    }

    fun isPremium(): Boolean {
        return session.getBoolean("statusPremium", false)
    }

    // Read both as isPremium() and as this property.
    val isPremium: Boolean
        @JvmName("premium") get() = isPremium()

    fun saveRingtone(ringtone: Int) {
        editor.putInt("ringtone", ringtone)
        editor.apply()
    }

    val ringtoneSave: Int
        get() = session.getInt("ringtone", 0)

    fun setNotificationActivityOpened(open: Boolean) {
        editor.putBoolean("isNotificationActivityOpened2", open)
        editor.apply()
    }

    // Written through setNotificationActivityOpened and through both of these properties.
    var isNotificationActivityOpened: Boolean
        get() = session.getBoolean("isNotificationActivityOpened2", false)
        /**
         * These JVM names differ from the default setNotificationActivityOpened(boolean), which
         * the function above already has and which both properties' setters would otherwise
         * compile to.
         */
        @JvmName("putNotificationActivityOpened") set(open) = setNotificationActivityOpened(open)
    var notificationActivityOpened: Boolean
        get() = isNotificationActivityOpened
        @JvmName("putNotificationActivityOpened2") set(open) = setNotificationActivityOpened(open)


    fun saveIsVibration(status: Boolean) {
        editor.putBoolean("vibration", status)
        editor.apply()
    }

    val isVibration: Boolean
        get() = session.getBoolean("vibration", false)


    fun saveTodayCounter(counter: Int) {
        editor.putInt("countToday", counter)
        editor.apply()
    }

    /**
     * Writes an int under a caller-supplied key such as a date string; saveRemindMe(keyToday, ...)
     * and getSaveRemindMe use the same mechanism, so equal keys overwrite each other.
     */
    fun saveTodayCounter(counter: Int, keyToday: String) {
        editor.putInt(keyToday, counter)
        editor.apply()
    }

    fun getTodayCounter(keyToday: String): Int {
        return session.getInt(keyToday, 0)
    }

    fun hasKeyToday(keyToday: String): Boolean {
        return session.contains(keyToday)
    }

    fun saveRemindMe(keyToday: String, remindme: Int) {
        editor.putInt(keyToday, remindme)
        editor.apply()
    }

    fun getSaveRemindMe(keyToday: String): Int {
        return session.getInt(keyToday, 0)
    }

    fun saveMedKey(key: String) {
        editor.putString("medKey", key)
        editor.apply()
    }

    fun removeKey(key: String) {
        editor.remove(key)
        editor.apply()
    }

    fun saveToday(today: String) {
        editor.putString("today", today)
        editor.apply()
    }

    fun saveTodayDate(todaydate: String) {
        editor.putString("todayDate", todaydate)
        editor.apply()
    }

    fun saveCupCapacity(cupcapacity: Int) {
        editor.putInt("cupcapacity", cupcapacity)
        editor.apply()
    }

    fun saveRemindMe(remindme: String) {
        editor.putString("remindme", remindme)
        editor.apply()
    }

    /**
     * Stores the medicine and the reminder as JSON strings under "data" and "dataReminder";
     * dataDetail and dataReminderDetail parse them back with the same Gson instance.
     */
    fun saveDataDetail(data: Medicines, dataReminder: Reminder) {
        val strData = gson?.toJson(data)
        val strReminder = gson?.toJson(dataReminder)
        editor.putString("data", strData)
        editor.putString("dataReminder", strReminder)
        editor.apply()
    }

    fun saveAction(action: String) {
        editor.putString("action", action)
        editor.apply()
    }

    val saveAction: String
        get() = session.getString("action", "")
    val themeSave: String
        get() = session.getString("nameTheme", "")

    val dataDetail: Medicines?
        get() {
            val data = session.getString("data", "")
            return gson?.fromJson(data, Medicines::class.java)
        }

    val dataReminderDetail: Reminder?
        get() {
            val data: String = session.getString("dataReminder", "")
            return gson?.fromJson(data, Reminder::class.java)
        }

    fun getSaveTodayCounter(): Int = session.getInt("countToday", 0)
    fun getToday(): String = session.getString("today", "")
    val todayDate: String
        get() = session.getString("todayDate", "")
    @JvmName("todayDateValue") fun getTodayDate(): String = todayDate
    fun getCupCapacity(): Int = session.getInt("cupcapacity", 0)
    /**
     * The "0" default is the value AlarmReceiver treats as the drink reminder being off.
     */
    val remindMe: String
        get() = session.getString("remindme", "0")
    @JvmName("remindMeValue") fun getRemindMe(): String = remindMe

    fun saveTodayFirstOpen(today: String) {
        editor.putBoolean(today, false)
        editor.apply()
    }

    /**
     * The default is true, so a date key reads as a first open until saveTodayFirstOpen stores
     * false under it; for example, isFirstTodayOpen(d) is true, then false after
     * saveTodayFirstOpen(d).
     */
    fun isFirstTodayOpen(today: String): Boolean {
        return session.getBoolean(today, true)
    }

    /**
     * Removes only the fixed daily keys; todayDate and any per-date keys written by
     * saveTodayCounter(counter, keyToday) or saveTodayFirstOpen stay.
     */
    fun clearToday() {
        editor.remove("countToday")
        editor.remove("today")
        editor.remove("cupcapacity")
        editor.apply()
    }


    fun clearDataDetail() {
        editor.remove("action")
        editor.remove("data")
        editor.remove("dataReminder")
        editor.apply()
    }

    fun destroySessaion() {
        editor.clear()
        editor.apply()
    }

    // Intentionally does nothing.
    fun saveKeyAction(key: String) {

    }

}
