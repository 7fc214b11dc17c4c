/*
 * Robolectric tests that run the app's alarm and water-tracking paths end to end. A guest account
 * is made through TestServer, or medicine rows are written straight into the SQLite handler. The
 * tests then drive MainActivity's fragments, AlarmReceiver, BackgroundServiceWater and
 * NotifikasiActivity. The schedule is read from ShadowAlarmManager by the extras each
 * PendingIntent's saved intent carries ("day", "hour", "title", "medKey") and by its action.
 * Firing an alarm and idling the main looper stands in for delivery. The fields share one
 * application, alarm shadow, database and session, so signIn must come before any test step that
 * calls the server.
 */
package cm.medicine.reminder.alarm

import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import cm.medicine.reminder.R
import cm.medicine.reminder.TestServer
import cm.medicine.reminder.calendarview.data.Day
import cm.medicine.reminder.models.UserItem
import cm.medicine.reminder.models.sqlite.Medicines
import cm.medicine.reminder.models.sqlite.Reminder
import cm.medicine.reminder.supports.NotificationHelper
import cm.medicine.reminder.supports.StoreUserData
import cm.medicine.reminder.supports.Utils
import cm.medicine.reminder.supports.data.DatabaseHandler
import cm.medicine.reminder.supports.service.AlarmReceiver
import cm.medicine.reminder.supports.service.BackgroundServiceWater
import cm.medicine.reminder.views.activities.MainActivity
import cm.medicine.reminder.views.activities.NotifikasiActivity
import cm.medicine.reminder.views.fragments.home.AddMedicationFragment
import cm.medicine.reminder.views.fragments.home.TodayFragment
import cm.medicine.reminder.waitFor
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.util.Calendar
import java.util.UUID

/** Alarm and water jobs, run through the app's receivers, service, screens and server. */
@RunWith(RobolectricTestRunner::class)
class AlarmJobsTest {
    /**
     * Each test gets a fresh Robolectric application, so the database and session below start
     * empty for each test method.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the real AlarmManager, through which every schedule check and fire in these tests
     * goes.
     */
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val db = DatabaseHandler(app)
    private val session = Utils.getSession(app)
    /**
     * Utils.getDay is expected to return one of these English names; for "Wednesday", indexOf
     * gives 2 and today becomes 3.
     */
    private val weekdays = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
    // The app numbers weekdays 1 = Monday ... 7 = Sunday.
    private val today = weekdays.indexOf(Utils.getDay(Calendar.getInstance().time)) + 1

    /** A user made through the server and stored as WelcomeActivity stores it. */
    private fun signIn() {
        // The server must be up before Utils.callApi is used, both here and in every later server
        // call of the test.
        TestServer.start()
        // A random device id makes each guest login a new account, so server data never carries
        // over between tests; the !! fails the test at once on an empty reply.
        val body = Utils.callApi().guestLogin(Utils.LOGIN_TYPE, UUID.randomUUID().toString(), Utils.DEVICE_TYPE)
            .execute().body()!!.string()
        // Stored under the same Utils.USER key that waterOnServer and the tests read back for the
        // user id.
        StoreUserData(app).setUser(Utils.USER, Gson().fromJson(body, UserItem::class.java))
    }

    /**
     * Depth first: each fragment comes before the fragments nested in its child manager, so
     * screens hosted inside HomeFragment are found too.
     */
    private fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    /**
     * Waits until some fragment of type T has a view, because fragment transactions and view
     * creation happen later than changeFragment or activity setup.
     */
    private inline fun <reified T : Fragment> shown(main: MainActivity): View {
        waitFor { fragments(main.supportFragmentManager).any { it is T && it.view != null } }
        // The !! holds only if the first fragment of type T is the one whose view the wait saw.
        return fragments(main.supportFragmentManager).first { it is T }.view!!
    }

    /**
     * measure(0, 0) passes UNSPECIFIED for both sides; the fixed layout then makes the
     * RecyclerView bind rows, without which getChildAt(0) would have no row to click.
     */
    private fun laidOut(list: RecyclerView) = list.apply { measure(0, 0); layout(0, 0, 1080, 4000) }

    /** A medicine with one time on the given weekdays, stored as the add screen stores it. */
    private fun store(id: String, name: String, inventory: String, time: String, vararg days: Int) {
        // Turns weekday numbers into seven 0/1 flags, Monday first: days 1 and 5 give [1, 0, 0, 0,
        // 1, 0, 0].
        val d = (1..7).map { if (it in days) 1 else 0 }
        // The reminder row and the medicine row share the same id, which is the "medKey" the
        // scheduled alarms carry back.
        db.saveReminder(Reminder(id, time, d[0], d[1], d[2], d[3], d[4], d[5], d[6], 1, "0", ""))
        // inventory is the stock value; the no-stock test passes "0" here to stop ringing and
        // re-arming.
        db.saveMedicine(Medicines(id, "12", name, "After Eating", inventory, "", 0, 1, 0, "Pill(s)", 2, 3, ""))
    }

    /**
     * The intent the PendingIntent was built from, which is where the receiver's extras and action
     * live.
     */
    private fun intentOf(alarm: ScheduledAlarm) = shadowOf(alarm.operation).savedIntent
    /**
     * Medicine alarms use their request code as the action (see eachWeekdayAlarm...), while the
     * drink reminder uses "reminderDrink", so filtering by action separates the two kinds.
     */
    private fun scheduled(action: String) = alarms.scheduledAlarms.filter { intentOf(it).action == action }

    /** AlarmManager delivers the alarm: it leaves the schedule and its broadcast reaches the app. */
    private fun fire(alarm: ScheduledAlarm) {
        // fireAlarm removes the alarm from the schedule and sends its broadcast, so any alarm seen
        // afterwards was set again by the receiver.
        alarms.fireAlarm(alarm)
        // The broadcast is only queued; idling runs AlarmReceiver before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The system delivers alarms and BOOT_COMPLETED only while AlarmReceiver is enabled. */
    private fun receiverEnabled() =
        app.packageManager.queryBroadcastReceivers(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName), 0).isNotEmpty()

    /**
     * Reads the server's cup total for one date, so the tests check what reached the server rather
     * than what the screen shows.
     */
    private fun waterOnServer(date: String): String {
        val userId = StoreUserData(app).getUser(Utils.USER).userId!!
        val body = Utils.callApi().getTotalWaterTaken(userId, date).execute().body()!!.string()
        return JSONObject(body).getJSONObject("data").getString("total_cup")
    }

    @Test
    fun aMedicineAddedForTwoWeekdaysRingsWithTheChosenRingtoneAndVibrationUntilClosed() {
        signIn()
        // Ringtone index 2 is expected to play the raw resource ringtone_3 below.
        session.saveRingtone(2)
        session.saveIsVibration(true)
        val ringtone = Uri.parse("android.resource://${app.packageName}/raw/ringtone_3")
        // ShadowMediaPlayer can only prepare a source it has media info for; giving 3000 ms here
        // lets the alarm screen's player start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), ShadowMediaPlayer.MediaInfo(3000, 0))
        val players = ArrayList<MediaPlayer>()
        // Collects each MediaPlayer the screen creates, so the test can check exactly one was made
        // and inspect its state.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.changeFragment(AddMedicationFragment())
        val form = shown<AddMedicationFragment>(main)
        form.findViewById<EditText>(R.id.name).setText("Aspirin")
        form.findViewById<EditText>(R.id.inventory).setText("10")
        form.findViewById<EditText>(R.id.dosage).setText("2")
        form.findViewById<EditText>(R.id.notify_when).setText("3")
        // Monday and Friday become days 1 and 5, which the first assertion below expects.
        form.findViewById<View>(R.id.day_mo).performClick()
        form.findViewById<View>(R.id.day_fri).performClick()
        form.findViewById<View>(R.id.pills).performClick()
        // The first tile of the time grid opens the time picker.
        laidOut(form.findViewById(R.id.list_reminder)).getChildAt(0).findViewById<View>(R.id.reminder1).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(8, 30)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        form.findViewById<View>(R.id.button_add).performClick()

        // One alarm per weekday of the time, both for Aspirin at 08:30.
        assertEquals(listOf(1, 5), alarms.scheduledAlarms.map { intentOf(it).getIntExtra("day", 0) }.sorted())
        // Every scheduled alarm must carry the typed name and the picked hour, not only one of
        // them.
        assertTrue(alarms.scheduledAlarms.all { intentOf(it).getStringExtra("title") == "Aspirin" && intentOf(it).getIntExtra("hour", 0) == 8 })
        val monday = alarms.scheduledAlarms.first { intentOf(it).getIntExtra("day", 0) == 1 }

        // Firing Monday's alarm should both start the ringing screen and arm the same code again
        // for the next week.
        fire(monday)
        val ring = shadowOf(app).nextStartedActivity
        assertEquals(NotifikasiActivity::class.java.name, ring.component!!.className)
        // Same action means same request code, so exactly one replacement stands where the fired
        // alarm was.
        assertEquals(1, scheduled(intentOf(monday).action!!).size) // re-armed for next Monday

        // The screen is built from the very intent the receiver started, so its title comes from
        // the alarm's extras.
        val screen = Robolectric.buildActivity(NotifikasiActivity::class.java, ring).setup().get()
        // Two seconds of looper time let any delayed start of sound and vibration run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        assertEquals("Time To Drink Aspirin", screen.findViewById<TextView>(R.id.name).text.toString())
        assertEquals(DataSource.toDataSource(app, ringtone), shadowOf(players.single()).dataSource)
        assertTrue(players.single().isPlaying)
        // 400 ms is the vibration length the screen is expected to request.
        assertEquals(400L, vibrator.milliseconds)
        assertTrue(vibrator.isVibrating)

        // Closing must stop both the player and the vibrator, and finish the screen.
        screen.findViewById<View>(R.id.button_close).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(screen.isFinishing)
        assertFalse(players.single().isPlaying)
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun aNewReminderOnTheAlarmScreenRingsAgainAndAScreenClosedInItsFirstSecondStaysSilent() {
        val ringtone = Uri.parse("android.resource://${app.packageName}/raw/ringtone_1")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), ShadowMediaPlayer.MediaInfo(3000, 0))
        val players = ArrayList<MediaPlayer>()
        // As on a device, a call the player's state does not allow reports an error and plays nothing.
        ShadowMediaPlayer.setCreateListener { player, shadow ->
            players.add(player)
            // With EMULATE, a call made in the wrong player state reports an error instead of
            // throwing, so a late start after close does not crash the test.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        }
        // A ring intent built by hand with empty content, so this test does not need any alarm or
        // server.
        val ring = Intent(app, NotifikasiActivity::class.java).putExtra("title", "Time To Drink Aspirin").putExtra("content", "")

        val screen = Robolectric.buildActivity(NotifikasiActivity::class.java, ring).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(players[0].isPlaying)
        // A local broadcast on the screen's action replaces the shown title while the first player
        // keeps playing, without a second ring.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("notification12345").putExtra("title", "Time To Drink Iron"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("Time To Drink Iron", screen.findViewById<TextView>(R.id.name).text.toString())
        assertTrue(players[0].isPlaying)

        // A second screen is closed right after setup, before its two-second wait can run.
        Robolectric.buildActivity(NotifikasiActivity::class.java, ring).setup().get()
            .findViewById<View>(R.id.button_close).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // players[1] belongs to that second screen; it must not start after the close.
        assertFalse(players[1].isPlaying)
    }

    @Test
    fun theWaterCardCountsCupsForTheSelectedDateAndShowsItsTotalFromTheServer() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val card = shown<TodayFragment>(main)
        val count = card.findViewById<TextView>(R.id.medicine_count_use)
        val todayDate = session.todayDate
        // With 250 ml per cup, two taps give 2 × 250 = "Today : 500 ml".
        card.findViewById<EditText>(R.id.cup_capacity).setText("250")
        card.findViewById<View>(R.id.today_counter).performClick()
        // Waits for the server's total after each tap, so the second tap is counted on top of a
        // stored first one.
        waitFor { waterOnServer(todayDate) == "1" }
        card.findViewById<View>(R.id.today_counter).performClick()
        waitFor { waterOnServer(todayDate) == "2" && count.text.toString() == "2" }
        assertEquals("Today : 500 ml", card.findViewById<TextView>(R.id.today).text.toString())

        // Another day of this month, tapped in the calendar, while the replies above may still come in.
        val otherDay = if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1) 2 else 1
        // Collects leaf views only; calendar day cells are found by their Day tag.
        fun cells(v: View): List<View> = if (v is ViewGroup) (0 until v.childCount).flatMap { cells(v.getChildAt(it)) } else listOf(v)
        // Day 1, or day 2 when today is the 1st, is always a different date in the same month.
        cells(card.findViewById(R.id.collapsibleCalendarView)).first { (it.tag as? Day)?.day == otherDay }.performClick()
        // Tapping a cell moves the session's todayDate to the chosen date, and the counter then
        // writes to that date.
        val otherDate = session.todayDate
        // The counter must reset for the new date even if replies for today come in later.
        waitFor { count.text.toString() == "0" }
        card.findViewById<View>(R.id.today_counter).performClick()
        waitFor { waterOnServer(otherDate) == "1" && count.text.toString() == "1" }
        // The other date's cup must not be added to today's total of 2.
        assertEquals("2", waterOnServer(todayDate))
    }

    @Test
    fun remindMeEveryNMinutesRepeatsTheDrinkAlarmEvenAfterReopeningUntilTheFieldIsCleared() {
        signIn()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Typing the interval alone saves it and schedules the drink alarm; no button press is
        // needed.
        shown<TodayFragment>(first.get()).findViewById<EditText>(R.id.remind_me).setText("30")

        val drink = scheduled("reminderDrink").single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, drink.type)
        // 30 minutes is 30 × 60,000 = 1,800,000 ms after now; the exact match holds because
        // Robolectric's clock does not move between scheduling and this check.
        assertEquals(SystemClock.elapsedRealtime() + 30 * 60_000L, drink.triggerAtTime)
        shadowOf(app).clearNextStartedActivities()
        fire(drink)
        assertEquals("Time To Drink Water", shadowOf(app).nextStartedActivity.getStringExtra("title"))
        // Firing removes the drink alarm, so the one seen now was set again by the receiver.
        assertEquals(1, scheduled("reminderDrink").size)

        // The app opened again, its replies from the server in: the interval stays.
        first.pause().stop().destroy()
        // Clearing the old broadcasts makes the wait below see only those sent by the reopened
        // activity.
        shadowOf(app).clearBroadcastIntents()
        val remindMe = shown<TodayFragment>(Robolectric.buildActivity(MainActivity::class.java).setup().get())
            .findViewById<EditText>(R.id.remind_me)
        // The water-taken broadcast marks that the server's replies have been handled, so the
        // interval check runs after any overwrite they could cause.
        waitFor { shadowOf(app).broadcastIntents.any { it.action == Utils.ACTION_UPDATE_WATER_TAKEN } }
        // Delivers whatever the broadcast queued before the field is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("30", remindMe.text.toString())
        assertEquals("30", session.remindMe)

        // Clearing the field stores "0" as the interval.
        remindMe.setText("")
        assertEquals("0", session.remindMe)
        shadowOf(app).clearNextStartedActivities()
        // The alarm set earlier is still scheduled; firing it now must neither ring nor set itself
        // again.
        fire(scheduled("reminderDrink").single())
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // Turning off the drink reminder must leave the receiver on, since it also serves medicine
        // alarms and boot.
        assertTrue(receiverEnabled()) // medicine alarms still arrive
    }

    @Test
    fun afterARebootEveryStoredMedicineTimeAndTheDrinkReminderAreSetAgain() {
        store("100", "Aspirin", "10", "08:30", 1, 5)
        store("200", "Iron", "10", "21:00", 7)
        // A 45-minute interval must also come back after boot, as 45 × 60,000 = 2,700,000 ms from
        // now.
        session.saveRemindMe("45")

        // Sent as the system sends it; the receiver rebuilds the whole schedule from the database
        // and session.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()

        // Only medicine alarms carry "medKey", which keeps the drink alarm out of this list.
        val medicine = alarms.scheduledAlarms.filter { intentOf(it).hasExtra("medKey") }
            .map { intentOf(it).getStringExtra("medKey") + " " + intentOf(it).getIntExtra("day", 0) }
        // Aspirin on days 1 and 5, Iron on day 7: one alarm per stored time and weekday.
        assertEquals(listOf("100 1", "100 5", "200 7"), medicine.sorted())
        assertEquals(SystemClock.elapsedRealtime() + 45 * 60_000L, scheduled("reminderDrink").single().triggerAtTime)
    }

    @Test
    fun theServiceStartedByItsIntentSetsTodaysAlarmOfEachMedicineTakenToday() {
        store("100", "Aspirin", "10", "07:15", 1, 2, 3, 4, 5, 6, 7)
        // today % 7 + 1 is tomorrow in the app's numbering; on Sunday (7) it gives 7 % 7 + 1 = 1,
        // Monday.
        store("200", "Iron", "10", "09:00", today % 7 + 1)
        val start = Intent(app, BackgroundServiceWater::class.java)
        // Checks the manifest declares the service, so the intent below reaches it outside tests
        // too.
        assertNotNull(app.packageManager.resolveService(start, 0))

        // startCommand(flags 0, startId 1) runs the same path an intent start would.
        Robolectric.buildService(BackgroundServiceWater::class.java, start).create().startCommand(0, 1)

        val set = alarms.scheduledAlarms.map { intentOf(it).getStringExtra("medKey") + " " + intentOf(it).getIntExtra("day", 0) }
        // Only Aspirin is due today, and only today's alarm is set, not all seven.
        assertEquals(listOf("100 $today"), set)
    }

    @Test
    fun onANewDayEvenTheSameWeekdayAWeekLaterTheDoneStatesOfTheLastDayAreCleared() {
        signIn()
        store("100", "Aspirin", "10", "08:30", 1, 2, 3, 4, 5, 6, 7)
        // Marks Aspirin's 08:30 dose as done, the state a new day must clear.
        db.updateStatusByIdAndReminder("100", "08:30")
        // Exactly seven days back lands on today's weekday, so only the changed date can show that
        // a day has passed.
        session.saveToday(Utils.getDate(Calendar.getInstance().apply { add(Calendar.DATE, -7) }.time))
        // A non-zero water count that the day change must reset to 0.
        session.saveTodayCounter(3)

        // Activity setup alone must run the new-day check.
        Robolectric.buildActivity(MainActivity::class.java).setup()

        // The done mark is gone, so the 08:30 reminder is listed as active again.
        assertEquals(listOf("08:30"), db.allActiveReminder.map { it.reminder })
        assertEquals(Utils.getDate(Calendar.getInstance().time), session.getToday())
        assertEquals(0, session.getSaveTodayCounter())
    }

    @Test
    fun whenTheServersListDropsAMedicineItsAlarmsOnEveryWeekdayAreCancelled() {
        signIn()
        val userId = StoreUserData(app).getUser(Utils.USER).userId!!
        // Adds a medicine on the server with seven weekday flags, Monday first.
        fun add(name: String, time: String, d: List<Int>) = Utils.callApi().addMedicineReminder(userId, "", "", name, "10",
            "Before Eating", "Pills", d[0], d[1], d[2], d[3], d[4], d[5], d[6], time, "Pill(s)", "1", "1", "").execute()
        // Aspirin on Monday and Friday plus Iron on Tuesday gives the three alarms waited for
        // below.
        add("Aspirin", "08:30", listOf(1, 0, 0, 0, 1, 0, 0))
        add("Iron", "09:00", listOf(0, 1, 0, 0, 0, 0, 0))
        fun titles() = alarms.scheduledAlarms.map { intentOf(it).getStringExtra("title") + " " + intentOf(it).getIntExtra("day", 0) }.sorted()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The first activity syncs the server list and sets one alarm per medicine weekday.
        waitFor { titles().size == 3 }
        // Destroyed so that only the next activity's sync acts on the changed list.
        first.pause().stop().destroy()

        val list = JSONObject(Utils.callApi().getUserReminderMedicine(userId, "", "").execute().body()!!.string()).getJSONArray("data")
        // The server's own id for Aspirin is needed to delete it there.
        val aspirin = (0 until list.length()).map { list.getJSONObject(it) }.single { it.getString("medicine_name") == "Aspirin" }
        Utils.callApi().deleteMedicineReminder(aspirin.getString("user_medicine_id")).execute()
        // A new activity syncs again; the local database dropping to one medicine marks that the
        // sync has run.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { db.allMedicines.size == 1 }

        // Both of Aspirin's weekday alarms are gone and Iron's alarm on day 2 is kept.
        assertEquals(listOf("Iron 2"), titles())
    }

    // Rules the alarms rest on.

    @Test
    fun alarmsWhoseCodesOnceCollidedAreAllSetAndEachCancelMatchesItsAlarm() {
        store("100", "Aspirin", "10", "08:30", today)
        store("99", "Iron", "10", "09:30", today) // 8 + 30 + 100 == 9 + 30 + 99
        // Same time and day as Aspirin but another id, so a request code built only from time and
        // day would clash.
        store("200", "Zinc", "10", "08:30", today) // Aspirin's time and day
        // The service sets today's alarm for each of the three medicines.
        Robolectric.buildService(BackgroundServiceWater::class.java).create().startCommand(0, 1)

        fun keys() = alarms.scheduledAlarms.map { intentOf(it).getStringExtra("medKey") }.sorted()
        // Keys sort as strings, so "99" comes after "200".
        assertEquals(listOf("100", "200", "99"), keys())
        val helper = NotificationHelper()
        assertTrue(helper.isAlarmSet(app, helper.requestCode(8, 30, today, "100")))
        // Cancelling by one computed code must remove only Aspirin's alarm, not Iron's or Zinc's.
        helper.cancelReminder(app, AlarmReceiver::class.java, helper.requestCode(8, 30, today, "100"))
        assertEquals(listOf("200", "99"), keys())

        helper.setReminderDrink(app, AlarmReceiver::class.java, 30)
        // Setting then cancelling the drink alarm must leave none, which shows the cancel matches
        // the set.
        helper.cancelReminderDrink(app, AlarmReceiver::class.java)
        assertTrue(scheduled("reminderDrink").isEmpty())
    }

    @Test
    fun eachWeekdayAlarmIsSetUnderItsOwnCodeForTheNextSuchDayAtItsTime() {
        // Taken before scheduling, so each trigger time must lie strictly after it.
        val now = System.currentTimeMillis()
        for (day in 1..7) NotificationHelper().setReminder(app, AlarmReceiver::class.java, 8, 30, day, "100", "Aspirin")

        assertEquals(7, alarms.scheduledAlarms.size)
        // Maps the app's day 1..7 (Monday..Sunday) to Calendar's DAY_OF_WEEK constants.
        val calendarDays = listOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY)
        for (day in 1..7) {
            // Each weekday's alarm is found by its own request code used as the action; single()
            // fails on a clash or a miss.
            val alarm = scheduled("${NotificationHelper().requestCode(8, 30, day, "100")}").single()
            val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
            assertEquals(calendarDays[day - 1], at.get(Calendar.DAY_OF_WEEK))
            assertEquals(8, at.get(Calendar.HOUR_OF_DAY))
            assertEquals(30, at.get(Calendar.MINUTE))
            // The next such weekday lies within the coming 7 × 24 × 3,600,000 = 604,800,000 ms.
            assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 7 * 24 * 3600_000L)
        }
    }

    @Test
    fun theEditFormCancellingOneMedicinesAlarmLeavesTheOthersArriving() {
        NotificationHelper().setReminder(app, AlarmReceiver::class.java, 8, 30, 1, "100", "Aspirin")
        NotificationHelper().setReminder(app, AlarmReceiver::class.java, 9, 0, 1, "200", "Iron")

        // The edit form cancels by the full time, day and medicine, which must rebuild Aspirin's
        // code only.
        NotificationHelper().cancelReminder(app, AlarmReceiver::class.java, 8, 30, 1, "100", "Aspirin")

        assertEquals(listOf("${NotificationHelper().requestCode(9, 0, 1, "200")}"), alarms.scheduledAlarms.map { intentOf(it).action })
        // Cancelling one alarm must not disable the receiver that the other alarms need.
        assertTrue(receiverEnabled())
    }

    @Test
    fun aMedicineWithNoStockLeftNeitherRingsNorRearmsAndOtherAlarmsStillArrive() {
        // Inventory "0" marks Aspirin as out of stock.
        store("100", "Aspirin", "0", "08:30", 1)
        NotificationHelper().setReminder(app, AlarmReceiver::class.java, 8, 30, 1, "100", "Aspirin")

        // The single alarm set above is Aspirin's; firing it goes through the stock check.
        fire(alarms.scheduledAlarms.single())

        // No ringing screen is started for an empty stock.
        assertNull(shadowOf(app).nextStartedActivity)
        // Not armed again, so nothing more rings for Aspirin.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertTrue(receiverEnabled())
    }
}
