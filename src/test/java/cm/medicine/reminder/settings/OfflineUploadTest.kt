/*
 * Registers a fresh user on the local test server before each test, then drives the app offline
 * and checks what reaches the server once the network returns. Each test switches the shadow
 * network on or off, sends a connectivity broadcast, and waits until the upload queue is empty.
 * The first test makes its changes through the medicine list and the add screen. It checks that
 * five rows are queued, then checks the server's medicines, dates and water total. The second test
 * queues one water row directly and counts the API replies logged.
 */
package cm.medicine.reminder.settings

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cm.medicine.reminder.R
import cm.medicine.reminder.TestServer
import cm.medicine.reminder.models.UserItem
import cm.medicine.reminder.signPackage
import cm.medicine.reminder.supports.StoreUserData
import cm.medicine.reminder.supports.Utils
import cm.medicine.reminder.supports.data.DatabaseHandler
import cm.medicine.reminder.supports.data.UploadDatabaseHandler
import cm.medicine.reminder.views.activities.MainActivity
import cm.medicine.reminder.views.fragments.home.AddMedicationFragment
import cm.medicine.reminder.views.fragments.home.MedicineEditFramgent
import cm.medicine.reminder.waitFor
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo

/** Job: what was queued while offline is sent when the network returns, and the queue empties. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class OfflineUploadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val api = Utils.callApi()
    /**
     * The test never writes through this handler except in the second test. Otherwise it only
     * reads the four lists that queued() sums.
     */
    private val queue = UploadDatabaseHandler(app)
    private lateinit var userId: String

    /**
     * Runs before each test. The server must be started and signPackage called before registering.
     * The nanoTime in the email gives every run its own address, and the !! calls fail setup at
     * once on an empty reply or a missing id.
     */
    @Before
    fun storedUser() {
        TestServer.start()
        signPackage()
        val reply = api.simpleRegisterNoImage("Ann", "Lee", "offline${System.nanoTime()}@example.com",
            "secret", "12345", "Female", "1980", "device", "android", "token").execute().body()!!.string()
        val user = Gson().fromJson(reply, UserItem::class.java)
        StoreUserData(app).setUser(Utils.USER, user)
        userId = user.userId!!
    }

    /**
     * Creates a reminder straight through the API, so it is never queued. A fresh nanoTime string
     * is passed as the third argument on each call, and callers ignore the reply.
     */
    private fun addOnServer(name: String, time: String) = api.addMedicineReminder(userId, "", System.nanoTime().toString(), name,
        "10", "After Eating", "Pills", 1, 1, 1, 1, 1, 1, 1, time, "Pill(s)", "1", "2", "").execute().body()!!.string()

    /**
     * Passing true yields a CONNECTED network that reports itself connected. Passing false yields
     * a DISCONNECTED one. Both are available wifi networks set as the active network.
     */
    private fun network(connected: Boolean) {
        val info = ShadowNetworkInfo.newInstance(
            if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, connected)
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(info)
    }

    /**
     * Called anew on each check, so a waitFor on it sees the queue shrink as rows are sent.
     */
    private fun queued() = queue.waterTaken.size + queue.doneSkipData.size + queue.reminderData.size + queue.medicineDeleteData.size

    @Test
    fun changesMadeOfflineAreSentOnReconnectAndTheQueueEmpties() {
        for ((name, time) in listOf("Aspirin" to "08:00", "Vitamin C" to "09:00", "Zinc" to "10:00")) addOnServer(name, time)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // childCount covers only the rows that are laid out. The tall h2000dp screen from @Config
        // gives room for all of them.
        fun rows() = main.findViewById<RecyclerView>(R.id.list_medicine).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
        // single throws if the name is missing or appears twice, so each lookup also checks the
        // list contents.
        fun row(name: String) = rows().single { it.findViewById<TextView>(R.id.medicine_name).text.toString() == name }
        waitFor { rows().size == 3 }

        // With no network, each later change is expected to go into the queue instead of being
        // sent.
        network(false)
        main.findViewById<View>(R.id.today_counter).performClick()
        row("Zinc").findViewById<View>(R.id.edit).performClick()
        // Used as a pause so the edit fragment is attached before it is looked up.
        waitFor { true }
        val edit = main.supportFragmentManager.fragments.single { it is MedicineEditFramgent }.view!!
        edit.findViewById<EditText>(R.id.name).setText("Zinc 50")
        edit.findViewById<View>(R.id.button_add).performClick()
        // Renaming keeps three rows. Marking done drops to two, and the confirmed delete drops to
        // one.
        waitFor { rows().size == 3 }
        row("Aspirin").findViewById<View>(R.id.button_done).performClick()
        waitFor { rows().size == 2 }
        row("Vitamin C").findViewById<View>(R.id.delete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_yes).performClick()
        waitFor { rows().size == 1 }
        // A medicine added with no time set yet.
        val add = AddMedicationFragment()
        main.changeFragment(add)
        waitFor { true }
        for ((field, text) in listOf(R.id.name to "Ibuprofen", R.id.inventory to "20", R.id.dosage to "1", R.id.notify_when to "5"))
            add.view!!.findViewById<EditText>(field).setText(text)
        add.view!!.findViewById<View>(R.id.day_mo).performClick()
        add.view!!.findViewById<View>(R.id.pills).performClick()
        add.view!!.findViewById<View>(R.id.button_add).performClick()
        assertEquals(5, queued())

        // The explicit broadcast is what the test relies on to start the upload once the network
        // is back.
        network(true)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor { queued() == 0 }
        val today = Utils.getSession(app).getTodayDate()
        val list = JSONObject(api.getUserReminderMedicine(userId, "", "").execute().body()!!.string()).getJSONArray("data")
        val server = (0 until list.length()).map { list.getJSONObject(it) }.associateBy { it.getString("medicine_name") }
        // Vitamin C was deleted, Zinc renamed and Ibuprofen added. associateBy keeps only the last
        // row per name, so the length check below catches duplicates that the key list would hide.
        assertEquals(listOf("Aspirin", "Ibuprofen", "Zinc 50"), server.keys.sorted())
        assertEquals(3, list.length())
        // The done mark must reach the server dated today, in the first date of Aspirin's first
        // time.
        assertEquals(today, server.getValue("Aspirin").getJSONArray("time").getJSONObject(0).getJSONArray("dates").getString(0))
        assertEquals("1", JSONObject(api.getTotalWaterTaken(userId, today).execute().body()!!.string()).getJSONObject("data").getString("total_cup"))
        // The added medicine keeps its local key on the server, and the local row takes the server's id.
        val ibuprofen = DatabaseHandler(app).allMedicines.single { it.name == "Ibuprofen" }
        assertEquals(ibuprofen.id, server.getValue("Ibuprofen").getString("reminder_id"))
        assertEquals(server.getValue("Ibuprofen").getString("user_medicine_id"), ibuprofen.userMedicineId)
    }

    @Test
    fun aSecondChangeWhileTheUploadIsUnderwaySendsNothingAgain() {
        // Queues a single water row for a fixed date, bypassing the UI.
        val water = ContentValues()
        for ((key, value) in listOf("user_id" to userId, "reminder" to "0", "cup_capacity" to "250", "total_cup" to "3", "date" to "2024-01-01"))
            water.put(key, value)
        queue.saveWaterTaken(water)

        network(true)
        // Two broadcasts back to back stand in for a second change arriving while the first upload
        // runs.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor { queued() == 0 }
        // Time for a second reply, were the row posted twice; the receiver logs each reply.
        Thread.sleep(500)
        waitFor { true }
        // A count of 2 would mean both broadcasts posted the same row.
        assertEquals(1, ShadowLog.getLogsForTag("APIResponse").size)
    }
}
