/*
 * Checks where the launcher sends the user, with the test server running and the package signed
 * before each test. With nothing stored, WelcomeActivity stays open with its login and register
 * controls. With a user registered on the server and stored, it finishes and starts MainActivity,
 * which opens HomeFragment on the first bottom tab with TodayFragment in its container.
 */
package cm.medicine.reminder

import android.support.design.widget.TabLayout
import android.view.View
import cm.medicine.reminder.models.UserItem
import cm.medicine.reminder.supports.StoreUserData
import cm.medicine.reminder.supports.Utils
import cm.medicine.reminder.views.activities.MainActivity
import cm.medicine.reminder.views.activities.WelcomeActivity
import cm.medicine.reminder.views.fragments.home.TodayFragment
import cm.medicine.reminder.views.fragments.menu.HomeFragment
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start job: the launcher routes by the stored user. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() {
        // The app's own calls go to base_url, so the server must be listening before any activity
        // starts.
        TestServer.start()
        signPackage()
    }

    @Test
    fun withoutStoredUserTheWelcomeScreenShows() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()

        assertFalse(welcome.isFinishing)
        assertTrue(welcome.findViewById<View>(R.id.textView_login).isShown)
        assertTrue(welcome.findViewById<View>(R.id.button_register).isShown)
    }

    @Test
    fun storedCompleteUserGoesToHomeOnTheTodayTab() {
        // A fresh e-mail address on each run, so registration does not collide with an account
        // left from an earlier run.
        val reply = Utils.callApi().simpleRegisterNoImage("Ann", "Lee", "start${System.nanoTime()}@example.com",
            "secret", "12345", "Female", "1980", "device", "android", "token").execute().body()!!.string()
        StoreUserData(RuntimeEnvironment.getApplication()).setUser(Utils.USER, Gson().fromJson(reply, UserItem::class.java))

        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val next = shadowOf(welcome).nextStartedActivity
        assertTrue(welcome.isFinishing)
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        // Built from the intent WelcomeActivity started, so MainActivity sees the same extras the
        // system would pass.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val home = main.supportFragmentManager.fragments.single { it is HomeFragment }
        assertEquals(0, main.findViewById<TabLayout>(R.id.bottom_navigation).selectedTabPosition)
        assertTrue(home.childFragmentManager.findFragmentById(R.id.container) is TodayFragment)
    }
}
