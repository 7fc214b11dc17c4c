/*
 * Drives MainActivity under Robolectric and checks each drawer job from the tap to its stored
 * result: ringtone preview and choice, the vibration and theme settings, the contact and about
 * screens, the pro offer, the consent and ad flow, and the permission and autostart prompts at
 * launch. Every test builds the activity through start(), which first stores the paid flag in the
 * session. The test then acts through openList, tap or performClick and reads back the session,
 * the rows, the started intents and the latest dialog. ringtones() runs before each test and
 * registers media for the ten ringtone sources, plus a listener that records every player, so
 * played can name the sounds the app used in creation order. The screen is 1000dp high, and the
 * tests read list rows up to index 5 straight from the RecyclerView's children, which exist only
 * for rows that are laid out.
 */
package cm.medicine.reminder.settings

import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cm.medicine.reminder.BuildConfig
import cm.medicine.reminder.R
import cm.medicine.reminder.models.sqlite.Medicines
import cm.medicine.reminder.models.sqlite.Reminder
import cm.medicine.reminder.supports.Utils
import cm.medicine.reminder.supports.data.DatabaseHandler
import cm.medicine.reminder.views.activities.MainActivity
import cm.medicine.reminder.views.activities.NotifikasiActivity
import cm.medicine.reminder.views.fragments.menu.SettingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** The settings, information, pro version, ads and system-prompt jobs, from the drawer of MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class SettingsJobsTest {
    /**
     * The Robolectric application; the session, the database and the ringtone data sources are all
     * built from it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use calls Utils.getSession(app) again; the tests keep no session object
     * of their own across restarts.
     */
    private val session get() = Utils.getSession(app)
    /** Every media player the app creates, in order, and the sound each was given. */
    private val players = ArrayList<ShadowMediaPlayer>()
    /**
     * Maps each ringtone's data source to its name. For n = 2 the key is the android.resource URI
     * of raw/ringtone_2 in this package and the value is "ringtone_2". A player whose source is
     * not one of these ten gives null in played.
     */
    private val sounds = (1..10).associateBy({ n -> DataSource.toDataSource(app,
        Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + app.packageName + "/raw/ringtone_" + n)) }, { "ringtone_$it" })
    /**
     * Names the source of each recorded player in creation order, so one preview of the second
     * ringtone reads as listOf("ringtone_2").
     */
    private val played get() = players.map { sounds[it.dataSource] }

    @Before
    fun ringtones() {
        // ShadowMediaPlayer needs media info registered for a data source before a player can use
        // it; each ringtone gets a duration of 1000 ms and no preparation delay.
        for (sound in sounds.keys) ShadowMediaPlayer.addMediaInfo(sound, ShadowMediaPlayer.MediaInfo(1000, 0))
        // The listener only sees players created after it is set, so it has to be in place before
        // any activity is built.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    }

    /**
     * Stores the paid flag before building, so the activity sees it from its first lifecycle call;
     * the default, false, overwrites any flag set earlier. Activities started during launch are
     * then cleared, so a test's nextStartedActivity reads only what its own actions start.
     */
    private fun start(premium: Boolean = false): MainActivity {
        session.savePremium(premium)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .also { shadowOf(it).clearNextStartedActivities() }
    }

    /** Opens a drawer entry and returns the rows of the list it shows. */
    private fun openList(main: MainActivity, entry: Int, list: Int): List<View> {
        // performClick calls the entry's click listener directly; idling the main looper then runs
        // the work it posted, such as showing the screen and binding its rows.
        main.findViewById<View>(entry).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val view = main.findViewById<RecyclerView>(list)
        // Only rows the RecyclerView has laid out are children, and index i matches list position
        // i only while the list is unscrolled.
        return (0 until view.childCount).map { view.getChildAt(it) }
    }

    /** Taps a view as a finger does: a touch down and up over it, dispatched from the window. */
    private fun tap(main: MainActivity, view: View) {
        // Centre of the view in window coordinates: a view at (0, 200) that is 400 by 60 is hit at
        // (200, 230).
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val time = SystemClock.uptimeMillis()
        // Down and up are sent at the same point and time. Dispatching from the decor view goes
        // through the window's hit testing and any touch listeners, which performClick skips.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            main.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
        // A view posts its click on ACTION_UP, so the click only runs once the looper idles.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * True only if the latest dialog is an AlertDialog showing a buy_now view; with no dialog at
     * all the nullable cast gives null and the answer is false.
     */
    private fun proDialogShown() = (ShadowDialog.getLatestDialog() as AlertDialog?)?.findViewById<View>(R.id.buy_now)?.isShown == true

    /**
     * Resolves colorPrimary through the activity's theme and returns the resource it refers to,
     * which the theme tests compare with R.color ids.
     */
    private fun colorPrimary(main: MainActivity) =
        TypedValue().also { main.theme.resolveAttribute(R.attr.colorPrimary, it, true) }.resourceId

    @Test
    fun tappedRingtonePlaysAndIsTheOneTheAlarmPlays() {
        val main = start()
        val rows = openList(main, R.id.ringtone, R.id.list_ringtone)
        assertEquals("Ringtone 2", rows[1].findViewById<TextView>(R.id.name).text)

        // The row's action plays at once and stores the zero-based position, so row 1 saves 1 and
        // plays ringtone_2.
        rows[1].findViewById<View>(R.id.parent_action).performClick()
        assertEquals(listOf("ringtone_2"), played)
        assertEquals(ShadowMediaPlayer.State.STARTED, players[0].state)
        assertEquals(1, session.ringtoneSave)
        // The check mark is read from the list again after idling, because the rows may be rebound
        // by then.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, main.findViewById<RecyclerView>(R.id.list_ringtone).getChildAt(1).findViewById<View>(R.id.check).visibility)

        // Leaving the screen stops the preview.
        main.supportFragmentManager.popBackStackImmediate()
        // END is the state of a released player, so leaving the ringtone list is expected to
        // release the preview player.
        assertEquals(ShadowMediaPlayer.State.END, players[0].state)

        // Building the alarm screen makes a new player, and its source must be the saved ringtone.
        Robolectric.buildActivity(NotifikasiActivity::class.java).setup()
        assertEquals("ringtone_2", played.last())
    }

    @Test
    fun ringtonesAfterTheSecondAreLockedForFreeUsers() {
        val main = start()
        val rows = openList(main, R.id.ringtone, R.id.list_ringtone)
        // For a free user the third row, position 2, shows the star and hides its action.
        assertEquals(View.VISIBLE, rows[2].findViewById<View>(R.id.star).visibility)
        assertEquals(View.INVISIBLE, rows[2].findViewById<View>(R.id.parent_action).visibility)

        // A click on the whole locked row is expected to open the pro dialog, play nothing and
        // leave the saved ringtone at 0.
        rows[5].performClick()
        assertTrue(proDialogShown())
        assertEquals(emptyList<String>(), played)
        assertEquals(0, session.ringtoneSave)
    }

    @Test
    fun vibrationToggleIsStoredAndTheAlarmVibratesOnlyWhenOn() {
        val main = start()
        val vibration = openList(main, R.id.setting, R.id.list_setting)[0]
        assertEquals("Vibration", vibration.findViewById<TextView>(R.id.name).text)

        // Tapped with real touch events rather than performClick; the first tap is expected to
        // switch vibration on.
        tap(main, vibration.findViewById(R.id.name))
        assertTrue(session.isVibration)
        assertEquals(View.VISIBLE, vibration.findViewById<View>(R.id.check).visibility)
        val vibrator = app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        Robolectric.buildActivity(NotifikasiActivity::class.java).setup()
        // idleFor advances the paused main looper's clock by three seconds and runs the delayed
        // work due in that time, after which the vibrator is expected to be busy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(shadowOf(vibrator).isVibrating)

        // A second tap switches vibration off, and two more seconds later the vibrator is expected
        // to be still.
        tap(main, vibration.findViewById(R.id.name))
        assertFalse(session.isVibration)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(shadowOf(vibrator).isVibrating)
    }

    @Test
    fun chosenThemeIsStoredAndTheAppRestartsInItWithSettingsOpen() {
        // Paid, set here among the tests alone: the dark theme is open.
        val main = start(premium = true)
        // Row 2 of the settings list is the dark theme; for a paid user its star is gone.
        val dark = openList(main, R.id.setting, R.id.list_setting)[2]
        assertEquals(View.GONE, dark.findViewById<View>(R.id.star).visibility)

        dark.performClick()
        assertEquals(Utils.THEME_DARK, session.themeSave)
        // The restart must target MainActivity with exactly NEW_TASK and CLEAR_TASK, since the
        // flags are compared whole.
        val restart = shadowOf(main).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)

        // The restart intent is replayed into a new activity. That activity is expected to open
        // the settings screen under the tag "Profile", use the dark primary colour and have
        // cleared the from-settings flag.
        val restarted = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        assertTrue(restarted.supportFragmentManager.findFragmentByTag("Profile") is SettingFragment)
        assertEquals(R.color.colorPrimary_dark, colorPrimary(restarted))
        assertFalse(session.isFromSetting())
    }

    @Test
    fun darkThemeIsLockedForFreeUsersAndLightStaysOpen() {
        val main = start()
        val rows = openList(main, R.id.setting, R.id.list_setting)
        // For a free user the dark row is starred. Clicking it opens the pro dialog and starts no
        // restart, which assertNull can check because start() cleared the launch's intents.
        assertEquals(View.VISIBLE, rows[2].findViewById<View>(R.id.star).visibility)

        rows[2].performClick()
        assertTrue(proDialogShown())
        assertNull(shadowOf(main).nextStartedActivity)

        // The light row stays open: its action stores the light theme and restarts into the plain
        // primary colour.
        rows[1].findViewById<View>(R.id.parent_action).performClick()
        assertEquals(Utils.THEME_LIGHT, session.themeSave)
        val restart = shadowOf(main).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertEquals(R.color.colorPrimary, colorPrimary(Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()))
    }

    @Test
    fun contactUsMailsTheTypedMessageToTheAppsAddress() {
        val main = start()
        main.findViewById<View>(R.id.contact_us).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val message = main.findViewById<EditText>(R.id.edit_text_input)
        val send = main.findViewById<View>(R.id.button_send)
        // Send is disabled while the message is empty and follows the text as it changes.
        assertFalse(send.isEnabled)

        message.setText("The alarm is too quiet")
        assertTrue(send.isEnabled)
        send.performClick()
        // The mail intent carries the address in EXTRA_EMAIL and the typed text in EXTRA_TEXT,
        // with a bare "mailto:" as its data.
        val mail = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertEquals(listOf("support@app.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("The alarm is too quiet", mail.getStringExtra(Intent.EXTRA_TEXT))

        message.setText("")
        assertFalse(send.isEnabled)
    }

    @Test
    fun aboutShowsTheVersionAndRateOpensTheStorePage() {
        val main = start()
        main.findViewById<View>(R.id.about).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The version line is "Version " followed by BuildConfig.VERSION_NAME, and rate opens a
        // view intent on the store page whose id parameter is BuildConfig.APPLICATION_ID.
        assertEquals("Version " + BuildConfig.VERSION_NAME, main.findViewById<TextView>(R.id.version).text)

        main.findViewById<View>(R.id.rate_app).performClick()
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("http://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID, store.dataString)
    }

    @Test
    fun buyingProWithNoStoreUnlocksNothing() {
        val main = start()
        val buy = main.findViewById<View>(R.id.buy_pro_version)
        assertEquals(View.VISIBLE, buy.visibility)
        buy.performClick()
        assertTrue(proDialogShown())

        // Pressing buy_now here is expected to close the dialog and change nothing: premium stays
        // unset, the offer stays visible and the sixth ringtone stays starred.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buy_now).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(session.isPremium)
        assertEquals(View.VISIBLE, buy.visibility)
        assertEquals(View.VISIBLE, openList(main, R.id.ringtone, R.id.list_ringtone)[5].findViewById<View>(R.id.star).visibility)
    }

    @Test
    fun paidProOpensTheLockedRingtonesAndHidesTheOffer() {
        // Paid, set here among the tests alone.
        val main = start(premium = true)
        // For a paid user the offer is gone and the sixth row, position 5, is open: its action
        // plays ringtone_6 and saves 5, with no pro dialog.
        assertEquals(View.GONE, main.findViewById<View>(R.id.buy_pro_version).visibility)
        val sixth = openList(main, R.id.ringtone, R.id.list_ringtone)[5]
        assertEquals(View.GONE, sixth.findViewById<View>(R.id.star).visibility)

        sixth.findViewById<View>(R.id.parent_action).performClick()
        assertEquals(listOf("ringtone_6"), played)
        assertEquals(5, session.ringtoneSave)
        assertFalse(proDialogShown())
    }

    @Test
    fun withNoConsentStoredTheFormIsAskedForOnceAndDoneAndSkipShowNoAd() {
        val db = DatabaseHandler(app)
        for ((id, time) in listOf("1" to "08:00", "2" to "09:00")) {
            // Both rows have every flag set to 1, which the test expects to put both times on
            // today's list.
            db.saveReminder(Reminder(id, time, 1, 1, 1, 1, 1, 1, 1, 1, "0", ""))
            db.saveMedicine(Medicines(id, "", "Aspirin $id", "After Eating", "10", "", 0, 1, 0, "Pill(s)", 1, 2, ""))
        }
        val main = start()
        // The consent form was asked for (the stand-in has none to show), and the reply to the
        // consent request, status unknown, stored no consent and loaded no ad.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(session.getConsentValue())
        // Reading form or interstitial before either is assigned fails, so runCatching tells which
        // of them start() set up: here only the form.
        assertTrue(runCatching { main.form }.isSuccess)
        assertTrue(runCatching { main.interstitial }.isFailure)

        val list = main.findViewById<RecyclerView>(R.id.list_medicine)
        // The first row is fetched again after each idle, since marking it done takes it off the
        // list and leaves the second medicine in that place.
        list.getChildAt(0).findViewById<View>(R.id.button_done).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        list.getChildAt(0).findViewById<View>(R.id.button_skip).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, list.childCount)

        // With consent stored (as the form stores it), the next start loads the ad without the form.
        session.setConsentValue(true)
        // With consent stored the form is never built, and the interstitial exists but is not
        // loaded.
        val again = start()
        assertTrue(runCatching { again.form }.isFailure)
        assertFalse(again.interstitial.isLoaded)
    }

    /**
     * The three permissions start() is expected to request, in this order; lists are compared, so
     * the order matters.
     */
    private val permissions = arrayOf(android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        android.Manifest.permission.WAKE_LOCK, android.Manifest.permission.VIBRATE)

    /**
     * Fails through !! if nothing was started; otherwise checks for the battery-optimisation
     * request aimed at this package.
     */
    private fun ignoreBatteryOptimisation(intent: Intent?) {
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent!!.action)
        assertEquals("package:" + app.packageName, intent.dataString)
    }

    @Test
    fun grantedPermissionsLeadToTheBatteryOptimisationPrompt() {
        val main = start()
        assertEquals(permissions.toList(), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())

        // Answering the request with all three granted is expected to start the
        // battery-optimisation prompt.
        main.onRequestPermissionsResult(99, permissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        ignoreBatteryOptimisation(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun aDeniedPermissionPromptsNothingMore() {
        val main = start()
        // One denial, here of WAKE_LOCK in the middle, is expected to start nothing.
        main.onRequestPermissionsResult(99, permissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun autostartScreenIsOfferedUntilAccepted() {
        // Registering this component makes it resolvable. With the permissions already granted,
        // the launch is expected to show the autostart dialog, which is checked by its message.
        val autostart = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(autostart)
        shadowOf(app).grantPermissions(*permissions)
        val main = start()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.first_message_dialog), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        // Accepting stores the choice and starts the autostart component and then the battery
        // prompt, in that order.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(session.isAllowedAutoRun())
        assertEquals(autostart, shadowOf(main).nextStartedActivity.component)
        ignoreBatteryOptimisation(shadowOf(main).nextStartedActivity)

        // A second launch shows no new dialog, since the latest one is still the first, and goes
        // straight to the battery prompt.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
        ignoreBatteryOptimisation(shadowOf(again).nextStartedActivity)
    }
}
