/*
 * Shows the welcome screen where a user signs in or registers with Google, Facebook, email and
 * password, or as a guest. Each choice ends in a backend call that returns a user record, which is
 * saved and then used to pick the next screen. If the saved record is already complete, the screen
 * forwards straight to MainActivity. Otherwise the login and register buttons open dialogs whose
 * cards start the chosen flow. Google and Facebook results come back through onActivityResult, go
 * to the helper objects, then to the listener properties, then to the handle*Response methods, and
 * finally to socialLoginApi. The progress HUD, StoreUserData and the helpers are set up in
 * initViews and shared by every flow.
 */
package cm.medicine.reminder.views.activities

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.CardView
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast

import cm.medicine.reminder.R
import cm.medicine.reminder.models.UserItem
import cm.medicine.reminder.supports.FacebookUtils
import cm.medicine.reminder.supports.GoogleUtils
import cm.medicine.reminder.supports.NetworkUtil
import cm.medicine.reminder.supports.StoreUserData
import cm.medicine.reminder.supports.Utils
import cm.medicine.reminder.supports.data.SessionData

import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.kaopiz.kprogresshud.KProgressHUD

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback

/**
 * Holds no login state of its own: the result of every flow is saved through storeUserData under
 * Utils.USER, and the next screen is chosen from that saved record.
 */
class WelcomeActivity : AppCompatActivity() {

    /**
     * Set to this activity in onCreate before initViews runs, so the helpers, dialogs and intents
     * built later get a ready context.
     */
    lateinit var activity: AppCompatActivity
    /**
     * Only created when the stored user is incomplete, so it is only initialised on the path where
     * the dialogs and API calls can run.
     */
    lateinit var kpProgressHUD: KProgressHUD
    lateinit var storeUserData: StoreUserData
    lateinit var googleUtils: GoogleUtils
    lateinit var facebookUtils: FacebookUtils
    lateinit var sessionData: SessionData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so whatever it applies is already in place when the layout
        // is inflated.
        Utils.setTheme(this@WelcomeActivity)
        activity = this
        setContentView(R.layout.activity_welcome)
        initViews()
    }

    /**
     * Returns true only when userId, firstName, lastName, gender, birthYear and zipCode are all
     * non-empty; an empty string in any field sends the user to ProfileActivity instead of
     * MainActivity. Each field must also be non-null, because the `!!` on it throws otherwise.
     * This method is called at startup, where no try block surrounds it, and after social or guest
     * login, where the callback's catch absorbs the error.
     */
    private fun isValidUser(): Boolean {
        // The user is read again from storeUserData for each field rather than once. The result
        // therefore always reflects whatever setUser last stored.
        if (storeUserData.getUser(Utils.USER).userId!!.isEmpty()) {
            return false
        }
        if (storeUserData.getUser(Utils.USER).firstName!!.isEmpty()) {
            return false
        }
        if (storeUserData.getUser(Utils.USER).lastName!!.isEmpty()) {
            return false
        }
        if (storeUserData.getUser(Utils.USER).gender!!.isEmpty()) {
            return false
        }
        if (storeUserData.getUser(Utils.USER).birthYear!!.isEmpty()) {
            return false
        }
        if (storeUserData.getUser(Utils.USER).zipCode!!.isEmpty()) {
            return false
        }
        return true
    }

    /**
     * The order matters here: storeUserData has to exist before isValidUser reads it. The Google
     * and Facebook helpers are created even on the early-exit path.
     */
    private fun initViews() {
        storeUserData = StoreUserData(activity)
        googleUtils = GoogleUtils(activity)
        facebookUtils = FacebookUtils(activity)

        // A complete stored profile skips the welcome screen entirely. The early return leaves
        // kpProgressHUD, sessionData and the click listeners unset, which is fine only because
        // finish() closes this screen.
        if (isValidUser()) {
            startActivity(Intent(activity, MainActivity::class.java))
            finish()
            return
        }

        // The HUD is built once with setCancellable(false) and reused by all three API calls. Each
        // callback dismisses it only if it is still showing.
        kpProgressHUD = KProgressHUD(activity).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2).setDimAmount(0.5f)
        sessionData = SessionData(this)
        // Resets this flag on SessionData every time the welcome flow is set up.
        sessionData.notificationActivityOpened = false
        findViewById<View>(R.id.toolbar).findViewById<AppCompatTextView>(R.id.title).text =
            getString(R.string.welcome_create_profile)
        setOnClickListener()
        // The listeners are registered only after the views are wired. Any sign-in started from a
        // dialog reports back to these property objects.
        googleUtils.setGoogleListener(googleListener)
        facebookUtils.setFaceBookListener(facebookListener)
    }

    /**
     * Receives the Google sign-in outcome from GoogleUtils. Only a successful result is passed on;
     * it goes to handleGoogleResponse.
     */
    var googleListener: GoogleUtils.GoogleListener =
        object : GoogleUtils.GoogleListener {
            override fun onLoginSuccess(googleSignInAccount: GoogleSignInAccount?) {
                handleGoogleResponse(googleSignInAccount)
            }

            override fun onFailed(status: Status?) {

            }

            override fun onConnectionFailed(errorCode: Int, errorMessage: String?) {
                TODO("not implemented")
            }
        }

    /**
     * The Facebook flow takes two steps: a successful login only yields a token, and the profile
     * arrives later through onUserInfo. Cancel and error produce no message on screen.
     */
    var facebookListener: FacebookUtils.FaceBookListener =
        object : FacebookUtils.FaceBookListener {

            override fun onLoginSuccess(loginResult: LoginResult?) {
                // Asks FacebookUtils to fetch the profile for the token. A null loginResult passes
                // a null token through the safe call.
                facebookUtils.getUserDetails(loginResult?.accessToken)
            }

            override fun onUserInfo(jsonObject: JSONObject?) {
                handleFacebookResponse(jsonObject)
            }

            override fun onLoginCancel() {

            }

            override fun onLoginError(error: FacebookException?) {

            }
        }

    /**
     * Maps the Google account to the social login request. Gender, zip code and birth year are
     * sent empty, so such a user fails isValidUser and lands on ProfileActivity, unless the
     * backend fills those fields.
     */
    private fun handleGoogleResponse(googleSignInAccount: GoogleSignInAccount?) {
        try {
            if (googleSignInAccount != null) {
                val firstName = googleSignInAccount.givenName
                val lastName = googleSignInAccount.familyName
                val socialId = googleSignInAccount.id
                val email = googleSignInAccount.email

                // Missing names, email or photo become empty strings. A null id makes `!!` throw,
                // and the catch below then only prints the error, so no request is sent.
                socialLoginApi(
                    "google",
                    socialId!!,
                    firstName ?: "",
                    lastName ?: "",
                    email ?: "", "", "", "",
                    if (googleSignInAccount.photoUrl != null) googleSignInAccount.photoUrl.toString() else ""
                )
                // Runs right after socialLoginApi returns, which is before the enqueued response
                // arrives. It also runs when socialLoginApi returned early for lack of network.
                googleUtils.signOut()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Maps the Facebook profile JSON to the social login request. Zip code and birth year are
     * always sent empty, and gender is sent only if the profile contains it.
     */
    private fun handleFacebookResponse(jsonObject: JSONObject?) {
        try {
            Log.d("FBResponse", "Data: $jsonObject")
            if (jsonObject != null) {
                val firstName = jsonObject.optString("first_name")
                val lastName = jsonObject.optString("last_name")
                val email = jsonObject.optString("email")
                // optString returns an empty string when a field is missing, but getString throws
                // JSONException when "id" is absent. The catch then ends the flow with no request
                // sent.
                val socialId = jsonObject.getString("id")
                val gender = if (jsonObject.has("gender")) {
                    jsonObject.getString("gender")
                } else {
                    ""
                }
                // The avatar address is built from the social id alone rather than taken from the
                // JSON response.
                val avatar = "http://graph.facebook.com/${socialId}/picture?type=large"

                socialLoginApi(
                    "Fb",
                    socialId,
                    firstName,
                    lastName,
                    email,
                    gender, "", "", avatar
                )
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /// Start - All onClick listener
    private fun setOnClickListener() {
        //Click of login text
        findViewById<AppCompatTextView>(R.id.textView_login).setOnClickListener(object :
            View.OnClickListener {
            // Opens the login dialog, which offers email and password sign-in, unlike the register
            // dialog.
            override fun onClick(view: View) {
                showLoginDialog()
            }
        })

        //Click of GetStarted Registration button
        findViewById<AppCompatButton>(R.id.button_register).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                // Opens the register dialog, whose email card leads to ProfileActivity instead of
                // a login form.
                showGetStartedDialog()
            }
        })
    }
    /// End - All onClick listener

    private fun showGetStartedDialog() {
        // Builds a fresh Dialog each time it is called, so repeated taps stack new dialogs. Any
        // exception, such as a bad span range, is printed and the dialog is simply not shown.
        try {
            val alertDialog = Dialog(activity)
            alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            val viewDialog =
                LayoutInflater.from(activity).inflate(R.layout.dialog_register, null)
            alertDialog.setContentView(viewDialog)

            //Underline the guest text on dialog
            val displayText = getString(R.string.label_guest)
            val spannableText = SpannableString(displayText)
            // Flag 0 is passed where the terms spans below use SPAN_EXCLUSIVE_EXCLUSIVE. The
            // underline covers the whole guest label.
            spannableText.setSpan(UnderlineSpan(), 0, spannableText.length, 0)
            viewDialog.findViewById<AppCompatTextView>(R.id.textView_guest_register_1).text =
                spannableText

            //Create a dialog line with spannable
            val termsStrings = getString(R.string.login_signup_terms)
            val spannableStrings = SpannableString(termsStrings)
            // The span offsets are counted back from the end of the resource string, so the string
            // must end with exactly "Term of service and Privacy Policy". For a 60-character
            // string, "Privacy Policy" (14) is bold over 46 to 60. "Term of service " covers
            // 60−34=26 up to 60−18=42, which is 16 characters including the trailing space. A
            // string shorter than 34 characters gives a negative start, and setSpan throws.
            spannableStrings.setSpan(
                StyleSpan(Typeface.BOLD),
                getString(R.string.login_signup_terms).length - "Privacy Policy".length,
                getString(R.string.login_signup_terms).length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableStrings.setSpan(
                StyleSpan(Typeface.BOLD),
                getString(R.string.login_signup_terms).length - "Term of service and Privacy Policy".length,
                getString(R.string.login_signup_terms).length - "and Privacy Policy".length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // privacyPolicySpan and termsSpan are single instances shared across every dialog's
            // text. Their ranges match the bold ranges, so the bold text is also the clickable
            // text.
            spannableStrings.setSpan(
                privacyPolicySpan,
                getString(R.string.login_signup_terms).length - "Privacy Policy".length,
                getString(R.string.login_signup_terms).length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableStrings.setSpan(
                termsSpan,
                getString(R.string.login_signup_terms).length - "Term of service and Privacy Policy".length,
                getString(R.string.login_signup_terms).length - "and Privacy Policy".length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            viewDialog.findViewById<AppCompatTextView>(R.id.textView_terms).text = spannableStrings
            // Without LinkMovementMethod the TextView does not pass touches to ClickableSpans, and
            // the terms links would do nothing.
            viewDialog.findViewById<AppCompatTextView>(R.id.textView_terms).movementMethod =
                LinkMovementMethod.getInstance()

            //Click google card on dialog
            viewDialog.findViewById<CardView>(R.id.cardView_google_register_1)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View) {
                        alertDialog.dismiss()
                        // The dialog is dismissed before sign-in starts. The result comes back
                        // later through onActivityResult and googleListener.
                        googleUtils.signIn()
                    }
                })

            viewDialog.findViewById<CardView>(R.id.cardView_facebook_register_1)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        alertDialog.dismiss()
                        // Passing this activity starts the Facebook login. The outcome reaches
                        // facebookListener after facebookUtils.onActivityResult forwards it.
                        facebookUtils.initViews(activity, null)
                    }
                })

            viewDialog.findViewById<CardView>(R.id.cardView_email_register_1)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        alertDialog.dismiss()
                        // Here email registration goes to ProfileActivity without finishing this
                        // screen, so Back returns to the welcome screen.
                        startActivity(Intent(activity, ProfileActivity::class.java))
                    }
                })

            viewDialog.findViewById<AppCompatTextView>(R.id.textView_guest_register_1)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View) {
                        alertDialog.dismiss()
                        // Guest access uses the same guest API from both dialogs.
                        guestCallApi()
                    }
                })

            alertDialog.show()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun showLoginDialog() {
        // Mirrors showGetStartedDialog but uses R.string.login_terms and its own view ids. That
        // string has the same ending requirement for the span offsets.
        try {
            val alertDialog = Dialog(activity)
            alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_login, null)
            alertDialog.setContentView(dialogView)

            val displayText = getString(R.string.label_guest)
            val spannableText = SpannableString(displayText)
            spannableText.setSpan(UnderlineSpan(), 0, spannableText.length, 0)
            // alertDialog.findViewById and dialogView.findViewById both search the content view
            // set above, so either works once setContentView has run.
            alertDialog.findViewById<AppCompatTextView>(R.id.textView_guest).text = spannableText

            val termsStrings = getString(R.string.login_terms)
            val spannableStrings = SpannableString(termsStrings)
            spannableStrings.setSpan(
                StyleSpan(Typeface.BOLD),
                getString(R.string.login_terms).length - "Privacy Policy".length,
                getString(R.string.login_terms).length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableStrings.setSpan(
                StyleSpan(Typeface.BOLD),
                getString(R.string.login_terms).length - "Term of service and Privacy Policy".length,
                getString(R.string.login_terms).length - "and Privacy Policy".length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            spannableStrings.setSpan(
                privacyPolicySpan,
                getString(R.string.login_terms).length - "Privacy Policy".length,
                getString(R.string.login_terms).length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableStrings.setSpan(
                termsSpan,
                getString(R.string.login_terms).length - "Term of service and Privacy Policy".length,
                getString(R.string.login_terms).length - "and Privacy Policy".length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            dialogView.findViewById<AppCompatTextView>(R.id.textView_terms_login).text =
                spannableStrings
            alertDialog.findViewById<AppCompatTextView>(R.id.textView_terms_login).movementMethod =
                LinkMovementMethod.getInstance()


            alertDialog.findViewById<CardView>(R.id.cardView_google)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View) {
                        alertDialog.dismiss()
                        googleUtils.signIn()
                    }
                })

            alertDialog.findViewById<CardView>(R.id.cardView_facebook)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        alertDialog.dismiss()
                        facebookUtils.initViews(activity, null)
                    }
                })

            alertDialog.findViewById<CardView>(R.id.cardView_email)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        alertDialog.dismiss()
                        // Email login opens a second dialog for credentials instead of a new
                        // screen.
                        showSimpleLoginDialog()
                    }
                })

            alertDialog.findViewById<AppCompatTextView>(R.id.textView_guest)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View) {
                        alertDialog.dismiss()
                        guestCallApi()
                    }
                })

            alertDialog.show()

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun showSimpleLoginDialog() {
        // Builds the email and password form. It reuses the login terms text and the same span
        // rules as the other dialogs.
        try {
            val alertDialog = Dialog(activity)
            alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            val dialogView = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_simple_login, null)
            alertDialog.setContentView(dialogView)

            val termsStrings = getString(R.string.login_terms)
            val spannableStrings = SpannableString(termsStrings)
            spannableStrings.setSpan(
                StyleSpan(Typeface.BOLD),
                getString(R.string.login_terms).length - "Privacy Policy".length,
                getString(R.string.login_terms).length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableStrings.setSpan(
                StyleSpan(Typeface.BOLD),
                getString(R.string.login_terms).length - "Term of service and Privacy Policy".length,
                getString(R.string.login_terms).length - "and Privacy Policy".length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            spannableStrings.setSpan(
                privacyPolicySpan,
                getString(R.string.login_terms).length - "Privacy Policy".length,
                getString(R.string.login_terms).length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableStrings.setSpan(
                termsSpan,
                getString(R.string.login_terms).length - "Term of service and Privacy Policy".length,
                getString(R.string.login_terms).length - "and Privacy Policy".length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            dialogView.findViewById<AppCompatTextView>(R.id.textView_terms).text = spannableStrings
            alertDialog.findViewById<AppCompatTextView>(R.id.textView_terms).movementMethod =
                LinkMovementMethod.getInstance()

            alertDialog.findViewById<AppCompatButton>(R.id.button_signin)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Email is checked before password, and only the first empty field gets an
                        // error and focus. Input made only of spaces counts as empty.
                        if (alertDialog.findViewById<AppCompatEditText>(R.id.editText_email).text.toString().trim().length == 0) {
                            alertDialog.findViewById<AppCompatEditText>(R.id.editText_email).error =
                                "Enter Email address"
                            alertDialog.findViewById<AppCompatEditText>(R.id.editText_email)
                                .requestFocus()
                        } else if (alertDialog.findViewById<AppCompatEditText>(R.id.editText_password).text.toString().trim().length == 0) {
                            alertDialog.findViewById<AppCompatEditText>(R.id.editText_password).error =
                                "Enter password"
                            alertDialog.findViewById<AppCompatEditText>(R.id.editText_password)
                                .requestFocus()
                        } else {
                            // The values are trimmed only for the check above and are sent
                            // untrimmed. The dialog stays open while the request runs and closes
                            // only when finish() ends the activity.
                            simpleLoginApi(
                                alertDialog.findViewById<AppCompatEditText>(R.id.editText_email).text.toString(),
                                alertDialog.findViewById<AppCompatEditText>(R.id.editText_password).text.toString()
                            )
                        }
                    }
                })

            alertDialog.show()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Opens TermsActivity with tag "privacy_policy". The value of the extra tells that screen
     * which content to show.
     */
    var privacyPolicySpan: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            startActivity(Intent(activity, TermsActivity::class.java).putExtra("tag", "privacy_policy"))
        }
    }

    /**
     * The tag string here has to match whatever TermsActivity expects, spelled exactly as written.
     */
    var termsSpan: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            startActivity(Intent(activity, TermsActivity::class.java).putExtra("tag", "terms_and_condtion"))
        }
    }

    /**
     * Sends the social profile to the backend and routes the user on the reply. Google calls this
     * with "google" and Facebook with "Fb" as authType. On success the full server user replaces
     * the stored one. The next screen then depends on isValidUser: MainActivity if the profile is
     * complete, ProfileActivity otherwise.
     */
    private fun socialLoginApi(
        authType: String,
        socialId: String,
        firstName: String,
        lastName: String,
        email: String,
        gender: String,
        zipCode: String,
        birthYear: String,
        thumbnail: String
    ) {
        try {
            // Without a connection the method returns without showing the HUD or any message.
            if (!NetworkUtil.isConnected(activity)) {
                return
            }
            kpProgressHUD.show()

            /*************************************************************************
             * Generate device token if it's empty
             ************************************************************************/
            if (storeUserData.getString(Utils.DEVICE_TOKEN).isEmpty()) {
                // The stored device token is filled once from the Firebase instance id. It is sent
                // with this request and reused by the later logins.
                storeUserData.setString(
                    Utils.DEVICE_TOKEN,
                    FirebaseInstanceId.getInstance().id
                )
            }

            // The request is asynchronous, so this method returns at once. Both outcomes arrive on
            // the callback below.
            Utils.callApi().socailLoginRegister(
                authType,
                socialId,
                firstName,
                lastName,
                email,
                gender,
                zipCode,
                birthYear,
                thumbnail,
                Utils.DEVICE_TYPE,
                Utils.getAndroidId(activity),
                storeUserData.getString(Utils.DEVICE_TOKEN)
            ).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: retrofit2.Response<ResponseBody>
                ) {
                    // The HUD is dismissed first on every response, before any parsing that might
                    // throw.
                    if (kpProgressHUD.isShowing) {
                        kpProgressHUD.dismiss()
                    }
                    try {
                        val data: String? = response.body()?.string()
                        Log.d("APIResponse", "Data : $data")
                        // An error response has a null body, so data is null and Gson produces
                        // null. Assigning that to the non-null UserItem throws, and the catch
                        // below absorbs it, leaving the user on this screen.
                        val item: UserItem = Gson().fromJson(data, UserItem::class.java)
                        Toast.makeText(activity, item.message, Toast.LENGTH_LONG).show()
                        // The server message is shown as a toast before this check, so failures
                        // are reported too. A null success flag throws, and the catch absorbs it.
                        if (item.success!!) {
                            storeUserData.setUser(Utils.USER, item)
                            // The check runs against the user just stored. A server record missing
                            // gender or zip code, for example, sends the user to ProfileActivity.
                            if (isValidUser()) {
                                startActivity(Intent(activity, MainActivity::class.java))
                            } else {
                                startActivity(Intent(activity, ProfileActivity::class.java))
                            }
                            finish()
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                // A network failure only hides the HUD. Nothing is shown and the user can try
                // again.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    if (kpProgressHUD.isShowing) {
                        kpProgressHUD.dismiss()
                    }
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Uses the same connectivity check, device token setup and HUD handling as socialLoginApi,
     * with a different request.
     */
    private fun simpleLoginApi(email: String, password: String) {
        try {
            if (!NetworkUtil.isConnected(activity)) {
                return
            }
            kpProgressHUD.show()

            /*************************************************************************
             * Generate device token if it's empty
             ************************************************************************/
            if (storeUserData.getString(Utils.DEVICE_TOKEN).isEmpty()) {
                storeUserData.setString(
                    Utils.DEVICE_TOKEN,
                    FirebaseInstanceId.getInstance().id
                )
            }

            Utils.callApi().simpleLogin(
                email, password, Utils.getAndroidId(activity), Utils.DEVICE_TYPE,
                storeUserData.getString(Utils.DEVICE_TOKEN)
            ).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: retrofit2.Response<ResponseBody>
                ) {
                    if (kpProgressHUD.isShowing) {
                        kpProgressHUD.dismiss()
                    }
                    try {
                        val data: String? = response.body()?.string()
                        Log.d("APIResponse", "Data : $data")
                        val item: UserItem = Gson().fromJson(data, UserItem::class.java)
                        Toast.makeText(activity, item.message, Toast.LENGTH_LONG).show()
                        // Unlike the social and guest flows, a successful email login always goes
                        // to MainActivity. It does not check isValidUser.
                        if (item.success!!) {
                            storeUserData.setUser(Utils.USER, item)
                            startActivity(Intent(activity, MainActivity::class.java))
                            finish()
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    if (kpProgressHUD.isShowing) {
                        kpProgressHUD.dismiss()
                    }
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /// Start - GuestUser ApiCall method
    private fun guestCallApi() {
        // Guest login sends no device token, so the token setup done by the other two calls is
        // skipped here.
        try {
            if (!NetworkUtil.isConnected(activity)) {
                return
            }
            kpProgressHUD.show()
            // The guest request carries only the login type, the Android id and the device type,
            // so the server's record for this device decides the returned user.
            Utils.callApi().guestLogin(
                Utils.LOGIN_TYPE,
                Utils.getAndroidId(activity),
                Utils.DEVICE_TYPE
            ).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: retrofit2.Response<ResponseBody>
                ) {
                    if (kpProgressHUD.isShowing) {
                        kpProgressHUD.dismiss()
                    }
                    try {
                        val data: String? = response.body()?.string()
                        val item: UserItem = Gson().fromJson(data, UserItem::class.java)
                        Toast.makeText(activity, item.message, Toast.LENGTH_LONG).show()
                        // As in social login, a guest whose returned profile is incomplete is sent
                        // to ProfileActivity to fill it in.
                        if (item.success!!) {
                            storeUserData.setUser(Utils.USER, item)
                            if (isValidUser()) {
                                startActivity(Intent(activity, MainActivity::class.java))
                            } else {
                                startActivity(Intent(activity, ProfileActivity::class.java))
                            }
                            finish()
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    if (kpProgressHUD.isShowing) {
                        kpProgressHUD.dismiss()
                    }
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    /// End - GuestUser ApiCall method


    /********************************************************************
     * onActivityResult used for all logIn button
     *******************************************************************/
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Both sign-in helpers deliver their results only through this method, so their listeners
        // never fire if it is not overridden.
        super.onActivityResult(requestCode, resultCode, data)

        // 9001 is the Google sign-in request code; everything else goes to Facebook
        if (requestCode != GoogleUtils.RC_SIGN_IN) {
            // Every request code other than GoogleUtils.RC_SIGN_IN goes to the Facebook helper,
            // including codes from unrelated activities.
            facebookUtils.onActivityResult(requestCode, resultCode, data)
        } else {
            googleUtils.onActivityResult(requestCode, resultCode, data)
        }
    }
}
