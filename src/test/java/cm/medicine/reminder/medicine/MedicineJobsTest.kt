/*
 * Robolectric tests that run each medicine job, from app start to the saved result. setUp
 * registers a new account through the API, so each test starts with an empty server list and local
 * database. Each test then seeds medicines or water on the server and opens MainActivity. main()
 * waits until the sync has filled DatabaseHandler, and the test drives tabs, drawer, calendar,
 * cards and forms as a user would. Results are checked in four places: the local tables, the
 * UploadDatabaseHandler offline queue, the alarms and notifications, and serverList(). refused and
 * unreachable swap the stored user or Utils' static API client only for the length of a block, and
 * restore it in finally.
 */
package cm.medicine.reminder.medicine

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListPopupWindow
import android.widget.RadioButton
import android.widget.TextView
import cm.medicine.reminder.R
import cm.medicine.reminder.TestServer
import cm.medicine.reminder.calendarview.data.Day
import cm.medicine.reminder.calendarview.widget.CollapsibleCalendar
import cm.medicine.reminder.models.UserItem
import cm.medicine.reminder.signPackage
import cm.medicine.reminder.supports.API
import cm.medicine.reminder.supports.StoreUserData
import cm.medicine.reminder.supports.Utils
import cm.medicine.reminder.supports.data.DatabaseHandler
import cm.medicine.reminder.supports.data.UploadDatabaseHandler
import cm.medicine.reminder.views.activities.MainActivity
import cm.medicine.reminder.views.fragments.home.AddMedicationFragment
import cm.medicine.reminder.views.fragments.home.MedicineEditFramgent
import cm.medicine.reminder.views.fragments.home.MedicineReminderFragment
import cm.medicine.reminder.views.fragments.home.ProfileFragment
import cm.medicine.reminder.views.fragments.home.TodayFragment
import cm.medicine.reminder.views.fragments.menu.AboutFragment
import cm.medicine.reminder.views.fragments.menu.ContactUsFragment
import cm.medicine.reminder.views.fragments.menu.HomeFragment
import cm.medicine.reminder.views.fragments.menu.RingtoneFragment
import cm.medicine.reminder.views.fragments.menu.SettingFragment
import cm.medicine.reminder.waitFor
import com.bumptech.glide.request.Request
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import retrofit2.Retrofit
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

/** The medicine jobs, each run from its start against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MedicineJobsTest {
    /**
     * A fresh application per test, so the database, session and alarm schedule start empty.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val db = DatabaseHandler(app)
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    /**
     * Holds the uploads that could not reach the server, read back by the offline tests.
     */
    private val queue = UploadDatabaseHandler(app)
    /**
     * Read once when the test instance is made; today and todayIndex both come from this moment.
     */
    private val now = Calendar.getInstance()
    /**
     * Formatted by Utils.getDate, the same way the app stores dates in the reminder rows and the
     * server's "dates".
     */
    private val today = Utils.getDate(now.time)
    /** Today's place in the week, Monday 0 to Sunday 6, as the server's day flags run. */
    private val todayIndex = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7
    /**
     * Set in setUp; every seed and server read uses it.
     */
    private lateinit var userId: String

    @Before
    fun setUp() {
        // The server must be up before any API call, and signPackage runs before the register
        // call.
        TestServer.start()
        signPackage()
        // System.nanoTime makes each e-mail new, so repeated runs never hit an already registered
        // address.
        val body = Utils.callApi().simpleRegisterNoImage("Mia", "Stone", "mia.${System.nanoTime()}@example.com",
            "secret1", "12345", "Female", "1980", "device", "android", "").execute().body()!!.string()
        val user = Gson().fromJson(body, UserItem::class.java)
        // Stored as the app reads it, so MainActivity starts as this signed-in user.
        StoreUserData(app).setUser(Utils.USER, user)
        userId = user.userId!!
    }

    // ---- helpers ----

    /** A medicine already on the server for this account, as another device would have added it. */
    private fun seed(name: String, days: List<Int> = List(7) { 1 }, times: String = "08:00", inventory: String = "10",
                     dosage: String = "2", notify: String = "1") {
        // days holds seven 0/1 flags, Monday first; times may hold several comma-separated times,
        // as "08:00,20:00" in the edit tests.
        Utils.callApi().addMedicineReminder(userId, "", "", name, inventory, "Before Eating", "Pills", days[0], days[1],
            days[2], days[3], days[4], days[5], days[6], times, "Pill(s)", dosage, notify, "with water").execute()
    }

    /**
     * The form's weekday toggles in todayIndex order, Monday first.
     */
    private val weekdays = listOf(R.id.day_mo, R.id.day_tu, R.id.day_wed, R.id.day_th, R.id.day_fri, R.id.day_sat, R.id.day_su)

    /**
     * One weekday flag set: onlyOn(2) gives [0, 0, 1, 0, 0, 0, 0], Wednesday only.
     */
    private fun onlyOn(index: Int) = List(7) { if (it == index) 1 else 0 }

    /** MainActivity as a signed-in user reaches it, once the account's medicines are stored. */
    private fun main(medicines: Int = 0): MainActivity {
        // Window focus is given on top of setup, as on a device once the activity is visible.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
        // The sync is done once the local table holds as many medicines as were seeded; with the
        // default 0 the wait passes on an empty table.
        waitFor { db.allMedicines.size == medicines }
        return main
    }

    /**
     * The account's medicines as the server now lists them, read fresh on each call.
     */
    private fun serverList(): JSONArray =
        JSONObject(Utils.callApi().getUserReminderMedicine(userId, "", "").execute().body()!!.string()).getJSONArray("data")

    private fun home(main: MainActivity) = main.supportFragmentManager.fragments.single { it is HomeFragment }

    /**
     * The bottom tabs swap fragments inside HomeFragment's child manager, in the container view.
     */
    private fun tab(main: MainActivity): Fragment? = home(main).childFragmentManager.findFragmentById(R.id.container)

    /** The last screen of type T, once one is shown. */
    private inline fun <reified T : Fragment> shown(main: MainActivity): T {
        // last() picks the newest screen of that type when an older one is still in the back
        // stack.
        waitFor { main.supportFragmentManager.fragments.any { it is T && it.view != null } }
        return main.supportFragmentManager.fragments.last { it is T } as T
    }

    /** The rows a list shows, laid out as on a tall screen. */
    private fun rows(list: ViewGroup): List<View> {
        // Exact 1080 × 20000 specs make lists and grids lay out every row, not only the ones a
        // phone screen would show.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * The cast fails the test if the Today tab is not the one shown.
     */
    private fun todayCards(main: MainActivity) = rows((tab(main) as TodayFragment).view!!.findViewById(R.id.list_medicine))

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun names(cards: List<View>, id: Int = R.id.medicine_name) = cards.map { text(it, id) }

    /**
     * Alarms whose saved intent names this local medicine id.
     */
    private fun alarmsFor(localId: String) = alarms.scheduledAlarms.filter {
        shadowOf(it.operation).savedIntent.getStringExtra("medKey") == localId
    }

    /**
     * Each posted notification as "title / text", for comparing low-stock warnings.
     */
    private fun lowStock(): List<String> = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) + " / " + it.extras.getString(Notification.EXTRA_TEXT) }

    /** The add screen, reached as a user does: the Medicine Reminder tab, then "Add medicine". */
    private fun openAdd(main: MainActivity): View {
        // Tab 1 is the Medicine Reminder tab.
        main.findViewById<TabLayout>(R.id.bottom_navigation).getTabAt(1)!!.select()
        waitFor { tab(main) is MedicineReminderFragment && tab(main)!!.view != null }
        tab(main)!!.view!!.findViewById<View>(R.id.button_add_medicine).performClick()
        return shown<AddMedicationFragment>(main).view!!
    }

    /** Fills the medicine form (a null name keeps the one there); each time goes through the "Add" tile. */
    private fun fill(form: View, name: String?, days: List<Int>, vararg times: Pair<Int, Int>) {
        // A null name leaves what the autocomplete pick put in the field.
        name?.let { form.findViewById<EditText>(R.id.name).setText(it) }
        form.findViewById<EditText>(R.id.inventory).setText("20")
        form.findViewById<EditText>(R.id.dosage).setText("2")
        form.findViewById<EditText>(R.id.notify_when).setText("4")
        // Chooses the pill unit that shows as "Pill(s)" in the stored medicine.
        form.findViewById<View>(R.id.pills).performClick()
        days.forEach { form.findViewById<View>(it).performClick() }
        // Opens the eating dialog; choosing "after" and saving sets the text the form sends.
        form.findViewById<View>(R.id.text_before_after).performClick()
        val eating = ShadowDialog.getLatestDialog()
        eating.findViewById<RadioButton>(R.id.radioButton_after).isChecked = true
        eating.findViewById<View>(R.id.button_save).performClick()
        // The grid's last tile is the "Add" tile, so each time is added through it; a full grid
        // has no such tile.
        for ((h, m) in times) pickTime(rows(form.findViewById(R.id.list_reminder)).last(), h, m)
    }

    /** Runs [block] while the server refuses the signed-in account's saves (it knows no such user). */
    private fun refused(block: () -> Unit) {
        val store = StoreUserData(app)
        val user = store.getUser(Utils.USER)
        // A JSON round trip rewrites only user_id to "0", so each save is answered with "User not
        // found".
        store.setUser(Utils.USER, Gson().fromJson(JSONObject(Gson().toJson(user)).put("user_id", "0").toString(), UserItem::class.java))
        // finally puts the real user back even when the block fails, so later steps of the test
        // are not refused.
        try { block() } finally { store.setUser(Utils.USER, user) }
    }

    /** Runs [block] while the server cannot be reached, though the device reports a network. */
    private fun unreachable(block: () -> Unit) {
        // Port 1 on the loopback address refuses connections, so each call fails while the device
        // still reports a network.
        ReflectionHelpers.setStaticField(Utils::class.java, "api", Retrofit.Builder().baseUrl("http://127.0.0.1:1/").build().create(API::class.java))
        // The static field is reset to null after the block.
        try { block() } finally { ReflectionHelpers.setStaticField(Utils::class.java, "api", null) }
    }

    /**
     * Opens the picker from a tile's time text and confirms the picked time.
     */
    private fun pickTime(tile: View, h: Int, m: Int) {
        tile.findViewById<View>(R.id.reminder1).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(h, m)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    // ---- the jobs ----

    @Test
    fun loadAtStartShowsTheAccountsProfileMedicinesAndWater() {
        // One medicine seeded with the defaults: every weekday, 08:00, 10 in stock.
        seed("Aspirin")
        // A profile change made on the server that the start-up load must bring in.
        Utils.callApi().updateProfile(userId, "Mira", "Stone", "Female", "1980", "12345").execute()
        Utils.callApi().waterTaken(userId, "30", "250", "3", today).execute()

        // Returns once the sync has stored the seeded medicine.
        val main = main(medicines = 1)

        waitFor { text(main.window.decorView, R.id.textView_userName) == "Mira" }
        waitFor { todayCards(main).isNotEmpty() }
        assertEquals(listOf("Aspirin"), names(todayCards(main)))
        // The card shows the stock together with the unit chosen at seeding.
        assertEquals("Inventory : 10 Pill(s)", text(todayCards(main)[0], R.id.textView_inventory_large))
        // The cup count of 3 seeded for today is loaded from the server.
        waitFor { text(tab(main)!!.view!!, R.id.medicine_count_use) == "3" }
        // Its weekly alarms are set, one per weekday.
        assertEquals(7, alarmsFor(db.allMedicines[0].id).size)
    }

    @Test
    fun navigateTheDrawerTheHomeTabsAndBack() {
        val main = main()
        val screen = main.window.decorView
        // Each drawer item with the screen it must open; the user name opens the profile.
        for ((item, type) in listOf(R.id.ringtone to RingtoneFragment::class.java, R.id.setting to SettingFragment::class.java,
                R.id.contact_us to ContactUsFragment::class.java, R.id.about to AboutFragment::class.java,
                R.id.textView_userName to ProfileFragment::class.java)) {
            main.openDrawer()
            screen.findViewById<View>(item).performClick()
            // The opened screen is the newest fragment in the activity's manager.
            waitFor { main.supportFragmentManager.fragments.last().javaClass == type }
            main.onBackPressed()
            // Back must return to HomeFragment every time before the next item is tried.
            waitFor { main.supportFragmentManager.fragments.last() is HomeFragment }
        }
        // The pro offer is a dialog, not a screen, so it is dismissed instead of going back.
        screen.findViewById<View>(R.id.buy_pro_version).performClick()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.buy_now))
        ShadowDialog.getLatestDialog().dismiss()

        val tabs = main.findViewById<TabLayout>(R.id.bottom_navigation)
        tabs.getTabAt(1)!!.select()
        waitFor { tab(main) is MedicineReminderFragment }
        tabs.getTabAt(0)!!.select()
        waitFor { tab(main) is TodayFragment }

        // The first back leaves the activity open; only the second one finishes it.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun pickingAnotherDayShowsThatDaysDoses() {
        // A day of next month that falls on another weekday than today.
        val other = Calendar.getInstance().apply {
            // The 1st of next month, moved to the 2nd when it falls on today's weekday.
            add(Calendar.MONTH, 1); set(Calendar.DATE, 1)
            // A different weekday is needed so the two medicines below can never both be due on
            // the same day.
            if (get(Calendar.DAY_OF_WEEK) == now.get(Calendar.DAY_OF_WEEK)) add(Calendar.DATE, 1)
        }
        seed("Aspirin", days = onlyOn(todayIndex))
        // Turns Calendar's DAY_OF_WEEK into Monday 0 to Sunday 6, as todayIndex does.
        seed("Ibuprofen", days = onlyOn((other.get(Calendar.DAY_OF_WEEK) + 5) % 7))
        val main = main(medicines = 2)
        // Before any pick, only the medicine taken on today's weekday is shown.
        waitFor { names(todayCards(main)) == listOf("Aspirin") }

        val calendar = tab(main)!!.view!!.findViewById<CollapsibleCalendar>(R.id.collapsibleCalendarView)
        // The calendar must be expanded to show the month grid and its next-month button.
        calendar.findViewById<View>(R.id.expandIcon).performClick()
        calendar.findViewById<View>(R.id.btn_next_month).performClick()
        cells(calendar).single { (it.tag as Day).day == other.get(Calendar.DATE) }.performClick()

        // The cards now follow the picked date's weekday.
        assertEquals(listOf("Ibuprofen"), names(todayCards(main)))
        // The title follows the shown month, in the device locale.
        assertEquals(SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(other.time),
            calendar.findViewById<TextView>(R.id.txt_title).text.toString())
    }

    @Test
    fun theWaterCountFollowsAPickOfflineAndTodayWhenTheScreenIsBuiltAgain() {
        // Seeds today's cup count of 3 on the server.
        Utils.callApi().waterTaken(userId, "0", "250", "3", today).execute()
        val main = main()
        val count = { text(tab(main)!!.view!!, R.id.medicine_count_use) }
        waitFor { count() == "3" }
        // With no active network, the pick below cannot ask the server.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

        val calendar = tab(main)!!.view!!.findViewById<CollapsibleCalendar>(R.id.collapsibleCalendarView)
        calendar.findViewById<View>(R.id.expandIcon).performClick()
        calendar.findViewById<View>(R.id.btn_next_month).performClick()
        cells(calendar).first { (it.tag as Day).day == 1 }.performClick()
        // Without the server, the picked day shows 0 instead of today's 3.
        assertEquals("0", count())

        // Switching tabs away and back rebuilds the Today screen.
        val tabs = main.findViewById<TabLayout>(R.id.bottom_navigation)
        tabs.getTabAt(1)!!.select()
        waitFor { tab(main) is MedicineReminderFragment }
        tabs.getTabAt(0)!!.select()
        waitFor { tab(main) is TodayFragment && tab(main)!!.view != null }
        // The rebuilt screen shows today: its date and its count.
        assertEquals(today, Utils.getSession(app).todayDate)
        // The rebuilt screen shows today's count again, not the picked day's 0.
        assertEquals("3", count())
    }

    @Test
    fun aMedicineStoredWithoutAnEatingChoiceIsListed() {
        seed("Aspirin")
        val main = main(medicines = 1)
        waitFor { todayCards(main).isNotEmpty() }

        // A null eating choice, as a row stored without one would have.
        db.updateMedicine(db.allMedicines.single().apply { whenStatus = null })
        // The broadcast makes the Today screen reload its list from the database.
        app.sendBroadcast(Intent(Utils.ACTION_UPDATE_DATABASE))
        waitFor { true }

        // The card is still listed; only its eating note is hidden.
        assertEquals(View.INVISIBLE, todayCards(main).single().findViewById<View>(R.id.note_taken).visibility)
    }

    @Test
    fun anAvatarArrivingAfterTheTodayScreenWasLeftIsDropped() {
        // A real 40 × 40 PNG, so the server stores an image and returns its address.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Uploads the image and returns the profile_image address from the reply; each call gives
        // a new address.
        val upload = { JSONObject(Utils.callApi().updateProfileImage(RequestBody.create(MediaType.parse("text/plain"), userId),
            MultipartBody.Part.createFormData("profile_image", "me.png", RequestBody.create(MediaType.parse("image/png"), png)))
            .execute().body()!!.string()).getString("profile_image") }
        val first = upload()
        val main = main()
        val store = StoreUserData(app)
        // The start-up sync has stored the first upload's address.
        waitFor { store.getUser(Utils.USER).profileImage == first }
        // A new photo; a new Today screen starts loading it and is left before it arrives.
        store.setUser(Utils.USER, store.getUser(Utils.USER).apply { profileImage = upload() })
        val tabs = main.findViewById<TabLayout>(R.id.bottom_navigation)
        val screens = home(main).childFragmentManager
        tabs.getTabAt(1)!!.select()
        tabs.getTabAt(0)!!.select()
        // Runs the queued tab change now, so the new Today screen exists and has started its
        // avatar load.
        screens.executePendingTransactions()
        val avatar = tab(main)!!.view!!.findViewById<ImageView>(R.id.imageView_home)
        // Leaving the tab before the load ends is the case under test.
        tabs.getTabAt(1)!!.select()
        screens.executePendingTransactions()

        // The image request kept in the view's tag must end and not be left running.
        waitFor { (avatar.tag as Request).isComplete }
    }

    /**
     * Stops at views tagged with a Day, so only calendar cells are returned.
     */
    private fun cells(view: View): List<View> = when {
        view.tag is Day -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { cells(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun doneLowersTheStockStoresTheDateAndTellsTheServer() {
        // Stock 10, dose 2, warn at 8: one dose lands exactly on the warning mark.
        seed("Aspirin", inventory = "10", dosage = "2", notify = "8")
        val main = main(medicines = 1)
        waitFor { todayCards(main).isNotEmpty() }

        todayCards(main)[0].findViewById<View>(R.id.button_done).performClick()

        // A done dose leaves today's list.
        assertTrue(todayCards(main).isEmpty())
        // The stock drops by one dose: 10 − 2 = 8.
        assertEquals("8", db.allMedicines[0].inventory)
        assertTrue(db.getAllReminderById(db.allMedicines[0].id)[0].reminderDoneDate.contains(today))
        // The server's time entry lists today among its dates once the done call has arrived.
        waitFor { serverList().getJSONObject(0).getJSONArray("time").getJSONObject(0).getJSONArray("dates").toString().contains(today) }
        assertEquals("8", serverList().getJSONObject(0).getString("inventory"))
        // 8 left is at the "notify me when" mark.
        assertEquals(listOf("Aspirin is running Low / 8 Pill(s) are left"), lowStock())
    }

    @Test
    fun doneOnTheLastDoseRemovesTheMedicineAlsoWhenLessThanADoseIsLeft() {
        // 2 − 2 leaves 0 for Aspirin, while Ibuprofen's 1 is already below its dose of 2.
        seed("Aspirin", inventory = "2", dosage = "2", notify = "0")
        seed("Ibuprofen", times = "09:00", inventory = "1", dosage = "2", notify = "0")
        val main = main(medicines = 2)
        waitFor { todayCards(main).size == 2 }

        // The first card goes away on done, so index 0 is the other medicine on the second press.
        todayCards(main)[0].findViewById<View>(R.id.button_done).performClick()
        todayCards(main)[0].findViewById<View>(R.id.button_done).performClick()

        assertTrue(todayCards(main).isEmpty())
        // Both are removed locally, even though Ibuprofen never had a whole dose to take.
        assertTrue(db.allMedicines.isEmpty())
        // The server deletes both as well.
        waitFor { serverList().length() == 0 }
    }

    @Test
    fun skipStoresTheDateAndSendsSkip() {
        seed("Aspirin", inventory = "10")
        val main = main(medicines = 1)
        waitFor { todayCards(main).isNotEmpty() }

        todayCards(main)[0].findViewById<View>(R.id.button_skip).performClick()

        assertTrue(todayCards(main).isEmpty())
        val time = db.getAllReminderById(db.allMedicines[0].id)[0]
        // A skipped time gets status 0 and still stores today's date.
        assertEquals(0, time.status)
        assertTrue(time.reminderDoneDate.contains(today))
        // Skipping does not lower the stock.
        assertEquals("10", db.allMedicines[0].inventory)
        waitFor { serverList().getJSONObject(0).getJSONArray("time").getJSONObject(0).getJSONArray("dates").toString().contains(today) }
        // Asking for today's date returns each time with its mark for that day.
        val marks = JSONObject(Utils.callApi().getUserReminderMedicine(userId, today, "").execute().body()!!.string())
        assertEquals("Skip", marks.getJSONArray("data").getJSONObject(0).getJSONArray("time").getJSONObject(0).getString("status"))
    }

    @Test
    fun deleteRemovesTheMedicineFromListDatabaseAndServer() {
        seed("Aspirin")
        seed("Ibuprofen", times = "09:00")
        val main = main(medicines = 2)
        waitFor { todayCards(main).size == 2 }
        val (aspirin, ibuprofen) = listOf("Aspirin", "Ibuprofen").map { n -> db.allMedicines.single { it.name == n }.id }

        todayCards(main)[0].findViewById<View>(R.id.delete).performClick()
        // The delete asks for confirmation; only "yes" deletes.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_yes).performClick()

        waitFor { names(todayCards(main)) == listOf("Ibuprofen") }
        assertEquals(listOf(ibuprofen), db.allMedicines.map { it.id })
        // The medicine's reminder times are deleted along with it.
        assertTrue(db.getAllReminderById(aspirin).isEmpty())
        waitFor { serverList().length() == 1 }
        assertEquals("Ibuprofen", serverList().getJSONObject(0).getString("medicine_name"))
    }

    @Test
    fun doneAndDeleteThatCannotReachTheServerAreQueuedAsOffline() {
        seed("Aspirin")
        seed("Ibuprofen", times = "09:00")
        val main = main(medicines = 2)
        waitFor { todayCards(main).size == 2 }
        // The server id is kept before the delete, because the queue entry must carry it.
        val ibuprofen = db.allMedicines.single { it.name == "Ibuprofen" }.userMedicineId

        unreachable {
            // Done on Aspirin; its card leaves, so the delete below hits Ibuprofen.
            todayCards(main)[0].findViewById<View>(R.id.button_done).performClick()
            todayCards(main)[0].findViewById<View>(R.id.delete).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_yes).performClick()
        }

        // Both failed calls end up in the offline tables instead of being lost.
        waitFor { queue.doneSkipData.isNotEmpty() && queue.medicineDeleteData.isNotEmpty() }
        assertEquals("Done" to today, queue.doneSkipData.single().let { it["status"] to it["date"] })
        // The delete is queued by the server's id, not the local one.
        assertEquals(ibuprofen, queue.medicineDeleteData.single()["user_medicine_id"])
    }

    @Test
    fun addStoresTheMedicineSetsItsAlarmsAndSendsIt() {
        val main = main()
        val form = openAdd(main)
        // Monday and Friday with three times; the grid puts each new time in front of the older
        // ones.
        fill(form, "Aspirin", listOf(R.id.day_mo, R.id.day_fri), 8 to 30, 12 to 0, 20 to 0)
        // Utils.MAX_REMINDER_TIMES times fill the grid; its "Add" tile is gone.
        assertEquals(listOf("20:00", "12:00", "08:30"), rows(form.findViewById(R.id.list_reminder)).map { text(it, R.id.reminder1) })

        // Adding returns to HomeFragment once the medicine is saved.
        form.findViewById<View>(R.id.button_add).performClick()

        waitFor { main.supportFragmentManager.fragments.last() is HomeFragment }
        val medicine = db.allMedicines.single()
        // Set by the "after" choice made in the eating dialog.
        assertEquals("After Eating", medicine.whenStatus)
        assertEquals(listOf("08:30", "12:00", "20:00"), db.getAllReminderById(medicine.id).map { it.reminder }.sorted())
        // One weekly alarm per time and weekday.
        assertEquals(6, alarmsFor(medicine.id).size)
        // The only medicine on the server is the one just added.
        val sent = serverList().getJSONObject(0)
        assertEquals("Aspirin", sent.getString("medicine_name"))
        assertEquals("1", sent.getString("friday"))
        // The server's id for the medicine is written back into the local row.
        waitFor { db.allMedicines[0].userMedicineId == sent.getString("user_medicine_id") }
        // Each time's server time_id, keyed by time, must match the local reminder rows one to
        // one.
        val timeIds = (0 until 3).map { sent.getJSONArray("time").getJSONObject(it) }.associate { it.getString("time") to it.getString("time_id") }
        assertEquals(timeIds, db.getAllReminderById(medicine.id).associate { it.reminder to it.reminderTimeId })
    }

    @Test
    fun theAddFormRefusesAnEmptyName() {
        val main = main()
        val form = openAdd(main)
        // An empty name with everything else filled in.
        fill(form, "", listOf(R.id.day_mo), 8 to 30)

        form.findViewById<View>(R.id.button_add).performClick()

        // The form refuses with a toast and stores nothing.
        assertEquals("You must fill all the items above", ShadowToast.getTextOfLatestToast())
        assertTrue(db.allMedicines.isEmpty())
    }

    @Test
    fun anAddWithoutTimesIsListedUnderMedicineReminderAndCanGetATimeThere() {
        val main = main()
        val form = openAdd(main)
        // No time is picked, so the medicine has none.
        fill(form, "Aspirin", listOf(R.id.day_mo))

        form.findViewById<View>(R.id.button_add).performClick()
        waitFor { main.supportFragmentManager.fragments.last() is HomeFragment }
        main.findViewById<TabLayout>(R.id.bottom_navigation).getTabAt(1)!!.select()
        waitFor { tab(main) is MedicineReminderFragment && tab(main)!!.view != null }

        // Without times it is not due on any day, but the Medicine Reminder tab still lists it.
        val row = rows(tab(main)!!.view!!.findViewById(R.id.recyclerView_all_medicine)).single()
        assertEquals("Aspirin", text(row, R.id.medicine_name_all))
        row.findViewById<View>(R.id.imageView_edit).performClick()
        val edit = shown<MedicineEditFramgent>(main).view!!
        // Adding today's weekday as well makes the new time due today.
        edit.findViewById<View>(weekdays[todayIndex]).performClick()
        // The only tile in the grid is the "Add" tile.
        pickTime(rows(edit.findViewById(R.id.list_reminder)).single(), 7, 0)
        edit.findViewById<View>(R.id.button_add).performClick()

        // Saving the edit brings back the Today tab, where the medicine now shows.
        waitFor { tab(main) is TodayFragment && tab(main)!!.view != null }
        assertEquals(listOf("Aspirin"), names(todayCards(main)))
    }

    @Test
    fun anAddOfflineIsQueued() {
        val main = main()
        val form = openAdd(main)
        fill(form, "Aspirin", listOf(R.id.day_mo), 8 to 30)
        // The network is dropped after filling the form, so only the save runs offline.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

        form.findViewById<View>(R.id.button_add).performClick()

        // Stored locally and queued for upload, while nothing reached the server.
        assertEquals("Aspirin", db.allMedicines.single().name)
        assertEquals("Aspirin", UploadDatabaseHandler(app).reminderData.single()["medicine_name"])
        assertEquals(0, serverList().length())
    }

    @Test
    fun anAddRefusedThenUnreachableIsQueuedWithEachTimeOnce() {
        val main = main()
        val form = openAdd(main)
        fill(form, "Aspirin", listOf(R.id.day_mo), 8 to 30)

        // The first save is refused by the server, shown by the "User not found" toast.
        refused {
            form.findViewById<View>(R.id.button_add).performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == "User not found" }
        }
        // The second save cannot reach the server, so the medicine is queued.
        unreachable { form.findViewById<View>(R.id.button_add).performClick() }

        waitFor { queue.reminderData.isNotEmpty() }
        // One queued entry for a new medicine ("0") with its single time, although the save was
        // tried twice.
        assertEquals("0" to "08:30", queue.reminderData.single().let { it["is_edit"] to it["time"] })
        // The offline save still reports success to the user.
        assertEquals("Reminder added", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anEditRefusedThenUnreachableIsQueuedWithTheGridsTimesOnce() {
        // A medicine with two times.
        seed("Aspirin", times = "08:00,20:00")
        val main = main(medicines = 1)
        waitFor { todayCards(main).isNotEmpty() }
        todayCards(main)[0].findViewById<View>(R.id.edit).performClick()
        val edit = shown<MedicineEditFramgent>(main)
        val grid = edit.view!!.findViewById<ViewGroup>(R.id.list_reminder)

        // Removes the 20:00 tile, leaving 08:00 and the "Add" tile.
        rows(grid).single { text(it, R.id.reminder1) == "20:00" }.findViewById<View>(R.id.imageView_cancel).performClick()
        // Lays the grid out again after the removal.
        rows(grid)
        // gridTimes lists the tiles in order, the "Add" tile last.
        assertEquals(listOf("08:00", "Add"), edit.gridTimes)

        refused {
            edit.view!!.findViewById<View>(R.id.button_add).performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == "User not found" }
        }
        unreachable { edit.view!!.findViewById<View>(R.id.button_add).performClick() }

        waitFor { queue.reminderData.isNotEmpty() }
        // Queued as an edit ("1") with only the kept time, once.
        assertEquals("1" to "08:00", queue.reminderData.single().let { it["is_edit"] to it["time"] })
        // The edit screen reports success although the save is only queued.
        assertEquals("Reminder Updated", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun typingANameOffersMatchesAndEachAddSendsOnlyItsOwnPickAndTimes() {
        val main = main()
        var form = openAdd(main)
        val name = form.findViewById<AutoCompleteTextView>(R.id.name)

        // The autocomplete filters only while the field has focus.
        name.requestFocus()
        name.setText("Ibupro")
        // Two server matches for the typed text fill the adapter.
        waitFor { name.adapter.count == 2 }
        // What the widget does on the filter's reply; Robolectric keeps the window itself hidden.
        name.showDropDown()
        // The suggestion list is read from the widget's popup through reflection, because the
        // popup window itself stays hidden in Robolectric.
        val suggestions = ReflectionHelpers.getField<ListPopupWindow>(name, "mPopup").listView!!
        assertEquals(listOf("Ibuprofen 200 mg", "Ibuprofen 400 mg"), rows(suggestions).map { (it as TextView).text.toString() })
        // Picks the second suggestion, position 1 with id 1.
        suggestions.performItemClick(rows(suggestions)[1], 1, 1)

        assertEquals("Ibuprofen 400 mg", name.text.toString())
        // The pick sets the form's medicineId to the id the server gave that entry.
        assertEquals("17", shown<AddMedicationFragment>(main).medicineId)

        // A null name keeps the picked text in the field.
        fill(form, null, listOf(R.id.day_mo), 8 to 30)
        form.findViewById<View>(R.id.button_add).performClick()
        waitFor { main.supportFragmentManager.fragments.last() is HomeFragment }
        // A second add screen is opened for a medicine typed by hand.
        form = openAdd(main)
        fill(form, "Aspirin", listOf(R.id.day_tu), 9 to 0)
        form.findViewById<View>(R.id.button_add).performClick()
        waitFor { serverList().length() == 2 }

        // Each medicine goes with its own pick and times; the second form starts empty.
        val (picked, typed) = (0..1).map { serverList().getJSONObject(it) }
        // The picked medicine goes with its id and its 08:30 time.
        assertEquals("17" to "08:30", picked.getString("medicine_id") to picked.getJSONArray("time").getJSONObject(0).getString("time"))
        // The typed medicine has no pick, so its medicine_id is empty.
        assertEquals("", typed.getString("medicine_id"))
        // Only its own 09:00 time, none carried over from the first form.
        assertEquals(1, typed.getJSONArray("time").length())
    }

    @Test
    fun editShowsTheValuesAndSavesThemLocallyAndOnTheServer() {
        seed("Aspirin", times = "08:00")
        val main = main(medicines = 1)
        waitFor { todayCards(main).isNotEmpty() }
        val id = db.allMedicines[0].id

        todayCards(main)[0].findViewById<View>(R.id.edit).performClick()
        val form = shown<MedicineEditFramgent>(main).view!!
        // The edit form opens with the stored values.
        assertEquals("Aspirin", text(form, R.id.name))
        assertEquals("10", text(form, R.id.inventory))
        assertEquals("Before Eating", text(form, R.id.text_before_after))
        form.findViewById<EditText>(R.id.inventory).setText("30")
        // Replaces the single 08:00 tile with 09:15.
        pickTime(rows(form.findViewById(R.id.list_reminder))[0], 9, 15)

        form.findViewById<View>(R.id.button_add).performClick()

        waitFor { main.supportFragmentManager.fragments.last() is HomeFragment }
        val medicine = db.allMedicines.single()
        assertEquals("30", medicine.inventory)
        assertEquals("Before Eating", medicine.whenStatus)
        // The old 08:00 time is gone, only 09:15 is stored.
        assertEquals(listOf("09:15"), db.getAllReminderById(id).map { it.reminder })
        // Seven weekly alarms, every one at the new hour.
        assertEquals(7, alarmsFor(id).size)
        assertTrue(alarmsFor(id).all { shadowOf(it.operation).savedIntent.getIntExtra("hour", 0) == 9 })
        // The server has the new stock, the kept eating choice and the new time.
        val sent = serverList().getJSONObject(0)
        assertEquals("30", sent.getString("inventory"))
        assertEquals("Before Eating", sent.getString("when_medicine"))
        assertEquals("09:15", sent.getJSONArray("time").getJSONObject(0).getString("time"))
    }

    @Test
    fun theMedicineReminderTabListsEveryMedicineWithEditAndAdd() {
        // Aspirin on Monday only, with two times; Ibuprofen below on Thursday only.
        seed("Aspirin", days = onlyOn(0), times = "08:00,20:00")
        seed("Ibuprofen", days = onlyOn(3), times = "12:00")
        val main = main(medicines = 2)
        main.findViewById<TabLayout>(R.id.bottom_navigation).getTabAt(1)!!.select()
        waitFor { tab(main) is MedicineReminderFragment && tab(main)!!.view != null }

        val rows = rows(tab(main)!!.view!!.findViewById(R.id.recyclerView_all_medicine))
        // The tab lists every medicine, whatever its weekdays.
        assertEquals(setOf("Aspirin", "Ibuprofen"), names(rows, R.id.medicine_name_all).toSet())
        val aspirin = rows.single { text(it, R.id.medicine_name_all) == "Aspirin" }
        // A medicine's times are shown joined by ", ".
        assertEquals("08:00, 20:00", text(aspirin, R.id.time_all))

        // Edit from this tab opens the edit screen for that same medicine.
        aspirin.findViewById<View>(R.id.imageView_edit).performClick()
        assertEquals("Aspirin", text(shown<MedicineEditFramgent>(main).view!!, R.id.name))
    }
}
