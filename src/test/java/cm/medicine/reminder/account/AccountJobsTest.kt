/*
 * Drives each account flow through the real screens: e-mail registration with and without a photo,
 * e-mail and guest login, the Google and Facebook SDK hand-offs, the terms pages, profile editing
 * in ProfileActivity and ProfileFragment, photo upload, password change and logout. Each test
 * starts the test server and signs the package first. Results are read back from StoreUserData,
 * the latest dialog and toast, the activity started next, or the server itself. Replies arrive off
 * the main thread, so each step that waits on the server loops the main looper through waitFor
 * until the screen shows the outcome.
 */
package cm.medicine.reminder.account

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.Parcelable
import android.provider.Settings
import android.support.v4.graphics.drawable.RoundedBitmapDrawable
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatSpinner
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cm.medicine.reminder.R
import cm.medicine.reminder.TestServer
import cm.medicine.reminder.models.UserItem
import cm.medicine.reminder.models.sqlite.Medicines
import cm.medicine.reminder.signPackage
import cm.medicine.reminder.supports.StoreUserData
import cm.medicine.reminder.supports.Utils
import cm.medicine.reminder.supports.data.DatabaseHandler
import cm.medicine.reminder.views.activities.MainActivity
import cm.medicine.reminder.views.activities.ProfileActivity
import cm.medicine.reminder.views.activities.TermsActivity
import cm.medicine.reminder.views.activities.WelcomeActivity
import cm.medicine.reminder.views.fragments.home.ProfileFragment
import cm.medicine.reminder.waitFor
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.common.api.Status
import com.google.gson.Gson
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream

/** The account jobs, each run from its start against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reads and clears the same stored user the screens write under Utils.USER.
     */
    private val store = StoreUserData(app)

    @Before
    fun setUp() {
        TestServer.start()
        signPackage()
    }

    // ---- helpers ----

    private fun unique(name: String) = "$name.${System.nanoTime()}@example.com"

    /** An e-mail account registered on the server and stored, as after registering in the app. */
    private fun signedIn(password: String = "secret1"): UserItem {
        // Registers through the API rather than the screens, with a fresh address from unique so
        // accounts from earlier runs do not clash.
        val body = Utils.callApi().simpleRegisterNoImage(
            "Ada", "Lovelace", unique("ada"), password, "12345", "Female", "1985", "device", "android", ""
        ).execute().body()!!.string()
        // Storing the parsed reply under Utils.USER puts the app in the signed-in state; StartTest
        // shows that a stored user sends the launcher to MainActivity.
        return Gson().fromJson(body, UserItem::class.java).also { store.setUser(Utils.USER, it) }
    }

    private fun welcome() = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()

    /** Starts the activity that [from] started last, with its intent, as the system would. */
    private fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        // nextStartedActivity also takes the intent off the queue, so each started activity can be
        // followed only once.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        // setup runs the activity through create, start, resume and visible, so its screen is
        // fully shown.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * The dialog shown most recently; each step that opens a new dialog must call this again.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Robolectric keeps the latest toast's text, so checks compare the last message shown, or null
     * before any.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Taps [avatar], chooses "Gallery" and hands back a picked image; waits for its round preview. */
    private fun pickPhoto(host: Activity, avatar: ImageView) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        avatar.performClick()
        (dialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // The Gallery choice starts a chooser for a result; its intent is handed back with the
        // result below so the activity matches it to its request.
        val request = shadowOf(host).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, request.intent.action)
        // A real 40 by 40 PNG, so the app can decode what it reads from the content URI.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://media/external/images/media/7")
        // Every stream the app opens on this URI gets a fresh copy of those bytes.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { png.inputStream() }
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The round drawable on the avatar marks that the picked image was read and shown.
        waitFor { avatar.drawable is RoundedBitmapDrawable }
    }

    // ---- 1. start and routing: StartTest ----

    // ---- 2. register with e-mail ----

    @Test
    fun registerWithEmailWithAndWithoutAPhotoLandsTheNewUserInMain() {
        // Both passes run the same flow from a cleared store, first without a photo and then with
        // one.
        for (withPhoto in listOf(false, true)) {
            store.clearData(app)
            val welcome = welcome()
            welcome.click(R.id.button_register)
            dialog().click(R.id.cardView_email_register_1)
            val profile = follow(welcome, ProfileActivity::class.java)
            val form = profile.window.decorView
            val email = unique("new")
            form.type(R.id.editText_f_name, "Nora")
            form.type(R.id.editText_l_name, "New")
            form.type(R.id.editText_zip, "54321")
            form.type(R.id.editText_email, email)
            form.type(R.id.editText_password, "pw12345")
            // The birth spinner's position is the year less 1900, so position 90 picks 1990, which
            // the stored birthYear confirms below.
            profile.findViewById<AppCompatSpinner>(R.id.spinner_birth).setSelection(1990 - 1900)
            if (withPhoto) pickPhoto(profile, profile.findViewById(R.id.imageView_profile))
            profile.click(R.id.button_save)

            waitFor { profile.isFinishing }
            assertEquals("Registration successful", toast())
            val user = store.getUser(Utils.USER)
            assertEquals(email, user.email)
            assertEquals("Nora", user.firstName)
            assertEquals("1990", user.birthYear)
            // The stored image is non-empty exactly when a photo was picked, so both passes cover
            // the upload branch.
            assertEquals(withPhoto, user.profileImage!!.isNotEmpty())
            // The new user goes on to MainActivity, not back to the welcome screen.
            assertEquals(MainActivity::class.java.name, shadowOf(profile).nextStartedActivity.component!!.className)
        }
    }

    // ---- 3. log in with e-mail ----

    private fun openSimpleLogin(welcome: WelcomeActivity): Dialog {
        // The login link opens a choice dialog; choosing e-mail replaces it with the form, so
        // dialog() is read again to get the form.
        welcome.click(R.id.textView_login)
        dialog().click(R.id.cardView_email)
        return dialog()
    }

    @Test
    fun logInWithEmailStoresTheUserAndOpensMain() {
        // Registers, then clears the store, so the account exists on the server while the app
        // starts signed out.
        val email = signedIn("pw-login").email!!
        store.clearData(app)
        val welcome = welcome()
        val login = openSimpleLogin(welcome)
        login.window!!.decorView.type(R.id.editText_email, email)
        login.window!!.decorView.type(R.id.editText_password, "pw-login")
        login.click(R.id.button_signin)

        // The welcome screen finishes only once the server's reply has been handled.
        waitFor { welcome.isFinishing }
        assertEquals("Login successful", toast())
        assertEquals(email, store.getUser(Utils.USER).email)
        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
    }

    @Test
    fun logInRefusesAnEmptyFieldAndShowsTheServersMessageForAWrongPassword() {
        val email = signedIn("right").email!!
        store.clearData(app)
        val welcome = welcome()
        val login = openSimpleLogin(welcome)
        // Sign in with both fields empty is caught at once, with no wait for a reply: the e-mail
        // field shows the error.
        login.click(R.id.button_signin)
        assertEquals("Enter Email address", login.findViewById<EditText>(R.id.editText_email).error.toString())

        login.window!!.decorView.type(R.id.editText_email, email)
        login.window!!.decorView.type(R.id.editText_password, "wrong")
        login.click(R.id.button_signin)
        // The toast text is the server's own message for a wrong password.
        waitFor { toast() != null }
        assertEquals("Incorrect password", toast())
        assertFalse(welcome.isFinishing)
        // A refused login leaves nothing stored; after clearData getUser gives back a user whose
        // userId is empty.
        assertEquals("", store.getUser(Utils.USER).userId)
    }

    // ---- 4. guest ----

    @Test
    fun guestLogsInAndGetsTheGuestLimits() {
        // A device has an Android id; the server knows a guest by it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-${System.nanoTime()}")
        val welcome = welcome()
        welcome.click(R.id.button_register)
        dialog().click(R.id.textView_guest_register_1)
        // The guest login uses the Android id set above; the welcome screen finishes once the
        // server's guest user is stored.
        waitFor { welcome.isFinishing }
        assertEquals("Guest", store.getUser(Utils.USER).loginType)

        // A guest has no name yet, so the profile form opens, without password or register block.
        val profile = follow(welcome, ProfileActivity::class.java)
        // The profile form loads behind a progress HUD, so its views are checked only after the
        // HUD hides.
        waitFor { !profile.kpProgressHUD.isShowing }
        assertEquals(View.GONE, profile.findViewById<View>(R.id.imageView_change_password).visibility)
        assertEquals(View.GONE, profile.findViewById<View>(R.id.layout_guest).visibility)
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.textView_logout).visibility)
    }

    // ---- 5. Google ----

    @Test
    fun googleSignInHandsOffToTheSdkAndRegistersTheAccountItReturns() {
        val welcome = welcome()
        welcome.click(R.id.textView_login)
        dialog().click(R.id.cardView_google)
        // The Google choice starts the SDK's sign-in activity for a result; the request code
        // checked here is the one the result below comes back under.
        val handOff = shadowOf(welcome).nextStartedActivityForResult
        assertEquals(9001, handOff.requestCode)
        assertEquals(SignInHubActivity::class.java.name, handOff.intent.component!!.className)

        // What the SDK hands back after the user picks an account.
        val email = unique("grace")
        // Builds the account object from JSON with a fresh id and e-mail, so each run registers a
        // new Google user.
        val account = GoogleSignInAccount.zaa(
            """{"id":"g-${System.nanoTime()}","email":"$email","givenName":"Grace","familyName":"Hopper",
               "expirationTime":"${Long.MAX_VALUE / 2000}","obfuscatedIdentifier":"x","grantedScopes":[]}"""
        )
        // The account and a success status go into the result intent under these extra names.
        val result = Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        // Delivered against the hand-off intent, so the activity gets it as the answer to its own
        // request.
        shadowOf(welcome).receiveResult(handOff.intent, Activity.RESULT_OK, result)

        waitFor { welcome.isFinishing }
        val user = store.getUser(Utils.USER)
        assertEquals("google", user.loginType)
        assertEquals(email, user.email)
        // No zip or birth year yet: the profile form comes next.
        assertEquals(ProfileActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
    }

    // ---- 6. Facebook ----

    @Test
    fun facebookLoginHandsOffToTheSdkAndRegistersTheUserItReturns() {
        val welcome = welcome()
        welcome.click(R.id.button_register)
        dialog().click(R.id.cardView_facebook_register_1)
        val handOff = shadowOf(welcome).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, handOff.intent.component!!.className)
        // Each permission is asked for on its own.
        val request = handOff.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")
        // The set comparison fails on any extra or missing permission.
        assertEquals(setOf("public_profile", "email"), ReflectionHelpers.getField<Set<String>>(request, "permissions"))
        // The token the SDK stores on the login stays out of the device log.
        AccessToken.setCurrentAccessToken(AccessToken("token-x1", "app", "u1", null, null, null, null, null, null))
        // A wait that holds at once just idles the main looper, so anything posted when the token
        // is set, logging included, runs before the log is searched.
        waitFor { true }
        assertFalse(ShadowLog.getLogs().any { it.msg.contains("token-x1") })

        // What the Graph "me" request hands the listener after the login.
        val id = "fb-${System.nanoTime()}"
        // Calls the listener directly with the Graph reply, without the network request the SDK
        // would make.
        welcome.facebookListener.onUserInfo(
            JSONObject().put("id", id).put("first_name", "Alan").put("last_name", "Turing").put("email", unique("alan"))
        )

        waitFor { welcome.isFinishing }
        val user = store.getUser(Utils.USER)
        assertEquals("Fb", user.loginType)
        // The profile image URL is built from the Facebook id.
        assertEquals("http://graph.facebook.com/$id/picture?type=large", user.profileImage)
        assertEquals(ProfileActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
    }

    @Test
    fun aFacebookProfileWithNoEmailOrLastNameStillLogsIn() {
        val welcome = welcome()
        // Only id and first_name are present; the login must still finish, so the missing fields
        // must not stop it.
        welcome.facebookListener.onUserInfo(JSONObject().put("id", "fb-${System.nanoTime()}").put("first_name", "Alan"))

        waitFor { welcome.isFinishing }
        assertEquals("Fb", store.getUser(Utils.USER).loginType)
        assertEquals(ProfileActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
    }

    // ---- 7. terms and privacy ----

    @Test
    fun termsAndPrivacyLinksShowTheServersPages() {
        val welcome = welcome()
        welcome.click(R.id.button_register)
        val terms = dialog().findViewById<TextView>(R.id.textView_terms)
        val text = terms.text as Spanned
        // Each link is a ClickableSpan in the register dialog's terms text; the span covering the
        // link's first character is the one tapped.
        for ((link, title, heading) in listOf(
            Triple("Term of service", "Terms of Service", "Terms and Conditions"),
            Triple("Privacy Policy", "Privacy Policy", "Privacy Policy")
        )) {
            val at = text.indexOf(link)
            // single fails if no span, or more than one, covers that character.
            text.getSpans(at, at + 1, ClickableSpan::class.java).single().onClick(terms)
            val page = follow(welcome, TermsActivity::class.java)
            assertEquals(title, page.findViewById<TextView>(R.id.title).text.toString())
            val content = page.findViewById<TextView>(R.id.textView_content)
            // The page text comes from the server after the screen opens, so the check waits for
            // it before comparing the heading.
            waitFor { content.text.isNotEmpty() }
            // The message argument shows the whole text if the heading does not match.
            assertTrue(content.text.toString(), content.text.startsWith(heading))
        }
    }

    // ---- 8. view and edit the profile ----

    @Test
    fun profileActivityInUpdateModeShowsAndSavesTheProfile() {
        val user = signedIn()
        // With a user stored and no extras, the form fills from the server; the wait on the first
        // name marks that load.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val firstName = profile.findViewById<EditText>(R.id.editText_f_name)
        waitFor { firstName.text.toString() == "Ada" }
        assertEquals("Female", profile.findViewById<AppCompatSpinner>(R.id.spinner_gender).selectedItem)
        // The birth spinner holds Int years, so the selected item compares to 1985, not to a
        // string.
        assertEquals(1985, profile.findViewById<AppCompatSpinner>(R.id.spinner_birth).selectedItem)

        profile.findViewById<EditText>(R.id.editText_zip).setText("99999")
        profile.click(R.id.button_save)
        waitFor { profile.isFinishing }
        assertEquals("Profile updated", toast())
        assertEquals(MainActivity::class.java.name, shadowOf(profile).nextStartedActivity.component!!.className)
        // Read straight from the server, so the check proves the save reached it and not only the
        // screen.
        val saved = Utils.callApi().getProfile(user.userId!!).execute().body()!!.string()
        assertEquals("99999", JSONObject(saved).getString("zip_code"))
    }

    private fun profileFragment(): Pair<MainActivity, ProfileFragment> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tapping the user name in the drawer shows ProfileFragment under the tag Profile; idling
        // lets that fragment transaction run.
        main.click(R.id.textView_userName)
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = main.supportFragmentManager.findFragmentByTag("Profile") as ProfileFragment
        // Waits until the fragment has loaded the profile and shows the registered first name.
        waitFor { fragment.view!!.findViewById<EditText>(R.id.editText_f_name_profile).text.toString() == "Ada" }
        return main to fragment
    }

    @Test
    fun profileFragmentFromTheDrawerShowsAndSavesTheProfile() {
        signedIn()
        val (main, fragment) = profileFragment()
        val screen = fragment.view!!
        assertEquals(1985, screen.findViewById<AppCompatSpinner>(R.id.spinner_birth_profile).selectedItem)

        screen.type(R.id.editText_f_name_profile, "Augusta")
        screen.findViewById<View>(R.id.button_save_profile).performClick()
        // The drawer header shows the saved name once MainActivity has fetched the profile again.
        waitFor { main.findViewById<TextView>(R.id.textView_userName).text.toString() == "Augusta" }
        assertEquals("Profile updated", toast())
    }

    // ---- 9. profile photo ----

    @Test
    fun aNewProfilePhotoIsUploadedAndShows() {
        signedIn()
        val (main, fragment) = profileFragment()
        // The chooser is started through MainActivity, so that activity's queue of started
        // activities is the one pickPhoto reads.
        pickPhoto(main, fragment.view!!.findViewById(R.id.imageView_profile_profile))
        waitFor { toast() == "Profile image updated" }
        // The stored image moves to the server's upload path once the new user data is saved,
        // which may happen after the toast.
        waitFor { store.getUser(Utils.USER).profileImage!!.contains("/uploads/") }
    }

    // ---- 10. change password ----

    private fun changePassword(dialogHost: () -> Unit, old: String, new: String) {
        // dialogHost opens the change-password dialog; ProfileActivity and ProfileFragment each
        // open it from their own icon.
        dialogHost()
        val change = dialog().window!!.decorView
        change.type(R.id.editText_old_password, old)
        change.type(R.id.editText_new_password, new)
        // The new password goes into both the new and confirm fields, so the match check passes
        // and the server's answer is what gets tested.
        change.type(R.id.editText_confirm_change_password, new)
        change.findViewById<View>(R.id.button_update_password).performClick()
        // Any toast marks the end, since success and refusal each show one.
        waitFor { toast() != null }
    }

    @Test
    fun changePasswordSendsTheDialogsPasswords() {
        val user = signedIn("first-pw")
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        waitFor { !profile.kpProgressHUD.isShowing }
        // The e-mail account shows the change-password icon, unlike the guest account above.
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.imageView_change_password).visibility)
        changePassword({ profile.click(R.id.imageView_change_password) }, "first-pw", "second-pw")
        assertEquals("Password changed", toast())
        // The HUD must be hidden again after the reply, on success as on the refusal below.
        assertFalse(profile.kpProgressHUD.isShowing)
        // Logging in with the new password on the server proves the change was saved there.
        val login = Utils.callApi().simpleLogin(user.email!!, "second-pw", "d", "android", "").execute().body()!!.string()
        assertTrue(JSONObject(login).getBoolean("success"))
    }

    @Test
    fun changePasswordInTheProfileScreenShowsTheMessageForAWrongOldPassword() {
        signedIn("first-pw")
        val (_, fragment) = profileFragment()
        val icon = fragment.view!!.findViewById<View>(R.id.imageView_change_password_profile)
        assertEquals(View.VISIBLE, icon.visibility)
        changePassword({ icon.performClick() }, "not-it", "second-pw")
        // The server's refusal message is shown as it comes.
        assertEquals("Old password is incorrect", toast())
        assertFalse(fragment.kpProgressHUD.isShowing)
    }

    // ---- 11. log out ----

    @Test
    fun logOutClearsTheStoredUserAndDataAndReturnsToWelcome() {
        signedIn()
        val db = DatabaseHandler(app)
        // A medicine row is saved first so the test can see logout empty the database.
        db.saveMedicine(Medicines("1", "12", "Aspirin", "After Eating", "10", "", 1, 0, 0, "Pill(s)", 2, 3, ""))
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        waitFor { !profile.kpProgressHUD.isShowing }
        profile.click(R.id.textView_logout)

        // peekNextStartedActivity leaves the intent in the queue, so the next line can still take
        // it.
        waitFor { shadowOf(profile).peekNextStartedActivity() != null }
        val next = shadowOf(profile).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, next.component!!.className)
        // CLEAR_TASK drops the old screens, so Back cannot return to the signed-in app.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The cleared store reads back a user with an empty userId.
        assertEquals("", store.getUser(Utils.USER).userId)
        assertTrue(db.allMedicines.isEmpty())
    }
}
