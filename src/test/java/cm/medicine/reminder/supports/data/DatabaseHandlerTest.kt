/*
 * Checks DatabaseHandler, the session's first-open record and UploadDatabaseHandler against the
 * Robolectric application's databases. Medicines are stored through add(), which writes one
 * Reminder row per time and then the Medicines row that shares its id. Days are keyed by
 * Utils.getDate strings for two Mondays a week apart, and lists are read back as "id time"
 * strings, so each assertion shows both which medicine and which time remained.
 */
package cm.medicine.reminder.supports.data

import android.content.ContentValues
import cm.medicine.reminder.models.sqlite.Medicines
import cm.medicine.reminder.models.sqlite.Reminder
import cm.medicine.reminder.supports.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DatabaseHandlerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = DatabaseHandler(context)

    // Monday 1 January 2024 and the Monday after, keyed as the screens key a day.
    private val mondayDate = Calendar.getInstance().apply { set(2024, Calendar.JANUARY, 1) }.time
    /**
     * Two day keys a week apart, so the tests can check that a mark made for one Monday does not
     * reach the other.
     */
    private val monday = Utils.getDate(mondayDate)
    private val nextMonday = Utils.getDate(Calendar.getInstance().apply { set(2024, Calendar.JANUARY, 8) }.time)

    /** Saves a medicine as the add screen does: one Reminder row per time, then the medicine. */
    private fun add(id: String, name: String, times: List<String>, mo: Int, tu: Int) {
        for (time in times) {
            // mo and tu set the first two day flags and the next five stay 0. The "0" is the
            // time's server id until updateMedicineReminderTimeDetail sets one, as the server-id
            // test shows.
            db.saveReminder(Reminder(id, time, mo, tu, 0, 0, 0, 0, 0, 1, "0", ""))
        }
        // The stock is "10" and the dosage reads back as 2, as the inventory test checks.
        db.saveMedicine(Medicines(id, "12", name, "After Eating", "10", "", 1, 0, 0, "Pill(s)", 2, 3, ""))
    }

    private fun mondayTimes(date: String) = db.getAllMonday(15, date).map { it.id_reminder + " " + it.reminder }

    // The Today list: a day's reminders, each shown with its medicine.

    @Test
    fun todaysListHoldsEveryTimeOfTheMedicinesTakenThatWeekday() {
        // Times given out of order come back sorted. Vitamin C, set for Tuesday only, stays off
        // the Monday list.
        add("1", "Aspirin", listOf("20:00", "08:00"), 1, 0)
        add("2", "Vitamin C", listOf("09:00"), 0, 1)

        val list = db.getAllMonday(15, monday)
        assertEquals(listOf("08:00", "20:00"), list.map { it.reminder })
        assertEquals("Aspirin", db.getMedicineById(list[0].id_reminder).name)
        assertEquals(listOf("2 09:00"), db.getAllTuesday(15, monday).map { it.id_reminder + " " + it.reminder })
        // The alarm service picks the day's column by its weekday name.
        assertEquals(2, db.getAllReminder(Utils.getDay(mondayDate), monday).size)
    }

    // Rules of the data layer.

    @Test
    fun aTimeMarkedDoneOrSkippedLeavesOnlyThatDatesList() {
        add("1", "Aspirin", listOf("08:00", "20:00"), 1, 0)

        // Marking a time done or skipped hides it only for the date given; the other Monday's list
        // is untouched until it gets its own mark.
        db.addDoneSkipDate(db.getAllMonday(15, monday)[0], monday)
        assertEquals(listOf("1 20:00"), mondayTimes(monday))
        assertEquals(listOf("1 08:00", "1 20:00"), mondayTimes(nextMonday))

        db.addDoneSkipDate(db.getAllMonday(15, nextMonday)[0], nextMonday)
        assertEquals(listOf("1 20:00"), mondayTimes(monday))
        assertEquals(listOf("1 20:00"), mondayTimes(nextMonday))
    }

    @Test
    fun aTimeTakenTodayLeavesTheAlarmListUntilTheNextDayResets() {
        add("1", "Aspirin", listOf("08:00", "20:00"), 1, 0)

        // Taking 08:00 drops it from the active list, and updateStatusReminder brings every time
        // back.
        db.updateStatusByIdAndReminder("1", "08:00")
        assertEquals(listOf("20:00"), db.allActiveReminder.map { it.reminder })

        db.updateStatusReminder()
        assertEquals(listOf("08:00", "20:00"), db.allActiveReminder.map { it.reminder })
    }

    @Test
    fun inventoryUpdateChangesOnlyThatMedicinesStock() {
        add("1", "Aspirin", listOf("08:00"), 1, 0)
        add("2", "Vitamin C", listOf("09:00"), 1, 0)

        // Only the stock of medicine 1 changes; its dosage and the other medicine's stock stay as
        // saved.
        db.updateInventoryById("1", "8")

        val aspirin = db.getMedicineById("1")
        assertEquals("8", aspirin.inventory)
        assertEquals(2, aspirin.dosage)
        assertEquals("10", db.getMedicineById("2").inventory)
    }

    @Test
    fun serverIdsAreStoredOnTheMedicineAndOnTheMatchingTime() {
        add("1", "Aspirin", listOf("08:00", "20:00"), 1, 0)

        db.updateMedicineDetail("1", "57")
        db.updateMedicineReminderTimeDetail("1", "20:00", "302")

        assertEquals("57", db.getMedicineById("1").userMedicineId)
        // Only 20:00 gets the time id 302, and 08:00 keeps "0". The times are sorted first because
        // the test does not rely on the order from getAllReminderById.
        assertEquals(listOf("0", "302"), db.getAllReminderById("1").sortedBy { it.reminder }.map { it.reminderTimeId })
    }

    @Test
    fun deletingAMedicineAndItsTimesLeavesTheOthers() {
        add("1", "Aspirin", listOf("08:00", "20:00"), 1, 0)
        add("2", "Vitamin C", listOf("09:00"), 1, 0)

        // The medicine row and its time rows are deleted separately. A missing medicine reads back
        // as an object with a null id, not as null.
        db.deleteMedicineById("1")
        db.deleteReminderById("1")

        assertEquals(listOf("2 09:00"), mondayTimes(monday))
        assertNull(db.getMedicineById("1").id)
        assertEquals(listOf("Vitamin C"), db.allMedicines.map { it.name })
    }

    @Test
    fun aDayMarkedOpenedIsNoLongerItsFirstOpen() {
        val session = SessionData(context)
        // A date never saved counts as a first open.
        assertTrue(session.isFirstTodayOpen(monday))
        session.saveTodayFirstOpen(monday)
        assertFalse(session.isFirstTodayOpen(monday))
    }

    // The offline queue, kept beside the medicine database.

    @Test
    fun anAppUpdateKeepsTheQueuedRows() {
        val upload = UploadDatabaseHandler(context)
        val values = ContentValues()
        values.put("user_id", "15")
        values.put("total_cup", "3")
        upload.saveWaterTaken(values)

        // onUpgrade is called directly, from version 1 to 2, and the queued water row must still
        // be there afterwards.
        upload.onUpgrade(upload.writableDatabase, 1, 2)

        assertEquals(listOf("3"), upload.waterTaken.map { it["total_cup"] })
    }

    @Test
    fun aQueuedEditIsReadBackWholeAndRemovedByItsIdOnceSent() {
        add("1", "Aspirin", listOf("08:00"), 1, 0)
        val upload = UploadDatabaseHandler(context)
        val values = ContentValues()
        values.put("user_id", "15")
        values.put("user_medicine_id", "57")
        values.put("reminder_id", "1")
        values.put("monday", "1")
        values.put("time", "08:00")
        values.put("is_edit", "1")
        upload.saveMedicineReminder(values)

        val queued = upload.reminderData
        assertEquals(listOf("57"), queued.map { it["user_medicine_id"] })
        assertEquals("1", queued[0]["is_edit"])

        // deleteReminder removes the queue row by its own "id" column; the medicine's time in the
        // main database stays.
        upload.deleteReminder(queued[0]["id"])
        assertEquals(0, upload.reminderData.size)
        assertEquals(listOf("1 08:00"), mondayTimes(monday))
    }
}
