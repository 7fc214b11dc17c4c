/*
 * Shows the user's profile form and, depending on whether a user id is stored, either edits an
 * existing account or creates one. A signed-in user gets a fetch of the server profile that fills
 * the form, plus save, image change, password change and logout. A user with no stored id gets
 * registration, which needs a picked image, or guest login. The stored user in storeUserData and
 * the path in realpath are the state these steps share: onActivityResult sets realpath and the
 * upload calls read it. Every network call checks connectivity, shows the shared kpProgressHUD,
 * enqueues a Retrofit call and dismisses the HUD in both callbacks.
 */
package cm.medicine.reminder.views.fragments.home

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.AppCompatTextView
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import cm.medicine.reminder.R
import cm.medicine.reminder.models.UserItem
import cm.medicine.reminder.supports.ImageFilePath
import cm.medicine.reminder.supports.NetworkUtil
import cm.medicine.reminder.supports.StoreUserData
import cm.medicine.reminder.supports.Utils
import cm.medicine.reminder.supports.data.DatabaseHandler
import cm.medicine.reminder.supports.data.SessionData
import cm.medicine.reminder.views.activities.MainActivity
import cm.medicine.reminder.views.activities.TermsActivity
import cm.medicine.reminder.views.activities.WelcomeActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.kaopiz.kprogresshud.KProgressHUD

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * appActivity is assigned in onCreateView and the lateinit helpers in initViews, so no handler or
 * callback that reads them may run before onViewCreated has finished.
 */
class ProfileFragment : Fragment() {
    /**
     * onActivityResult tells picker results apart only by these two request codes, so they must
     * stay distinct. The permission requests in openDialog use the separate literal codes 11 and
     * 12.
     */
    private var GALLERY_CLICK: Int = 1001
    private var CAMERA_CLICK: Int = 1002

    lateinit var storeUserData: StoreUserData
    lateinit var appActivity: AppCompatActivity
    lateinit var kpProgressHUD: KProgressHUD
    lateinit var sessionData: SessionData
    /**
     * Set just before the camera intent is launched and passed as its output target; the camera
     * branch of onActivityResult reads it back, because a camera result carries no image URI of
     * its own.
     */
    var imagefileUri: Uri? = null
    /**
     * Always the same profile.png inside an app-named folder on external storage, so each new
     * camera shot overwrites the previous one.
     */
    var profileImageFile: File? = null
    var isImageSelected: Boolean = false
    /**
     * Empty until an image has been picked. Registration refuses to proceed while it is empty, and
     * both upload methods build their file part from it.
     */
    var realpath = ""
    /**
     * Holds the last storage permission check made in openDialog and is compared against
     * PERMISSION_GRANTED.
     */
    var hasStoragePermission: Int = 0
    var askOnceAgain: Boolean = false
    var hasCameraPermission: Int = 0
    var hasReadPermission: Int = 0
    /**
     * Created only on first access, which happens in the logout success path; by then appActivity
     * has long been assigned.
     */
    val database: DatabaseHandler by lazy { DatabaseHandler(appActivity) }

    /**
     * The cast throws ClassCastException if the host is not an AppCompatActivity. Utils.setTheme
     * runs before inflation, so whatever it changes on the activity is in place when the layout is
     * inflated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        appActivity = activity as AppCompatActivity
        Utils.setTheme(appActivity)
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    /**
     * The fragment's view is available from this point, and initViews relies on that for every
     * findViewById through view!!.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    /**
     * Builds the helpers and the progress HUD, styles the terms text and sets up the spinners. It
     * then picks the signed-in or the guest layout from the stored user id and wires the click
     * handlers last.
     */
    private fun initViews() {
        storeUserData = StoreUserData(appActivity)
        sessionData = SessionData(appActivity)
        // Clears the session's notification-activity flag each time this screen is built.
        sessionData.setNotificationActivityOpened(false)
        val toolbar = view!!.findViewById<View>(R.id.toolbar_profile)
        val title = toolbar.findViewById<AppCompatTextView>(R.id.title)
        title.text = getString(R.string.welcome_create_profile)
        // Not cancellable, so the user cannot dismiss it while a request runs; every callback
        // below dismisses it.
        kpProgressHUD = KProgressHUD(appActivity)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)

        // Bold and link the trailing "Term of service" and "Privacy Policy" parts of the terms text
        val termsText = SpannableString(getString(R.string.login_signup_terms))
        // The offsets are counted back from the end of the resource text, so the text must end in
        // exactly "Term of service and Privacy Policy". With text length L, "Privacy Policy" (14
        // chars) covers L-14..L. The terms span runs from L-34 to L-18, 16 characters, which is
        // "Term of service" plus the space after it. Text shorter than 34 characters makes setSpan
        // throw.
        termsText.setSpan(StyleSpan(Typeface.BOLD),
            getString(R.string.login_signup_terms).length - "Privacy Policy".length,
            getString(R.string.login_signup_terms).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        termsText.setSpan(StyleSpan(Typeface.BOLD),
            getString(R.string.login_signup_terms).length - "Term of service and Privacy Policy".length,
            getString(R.string.login_signup_terms).length - "and Privacy Policy".length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // privacyPolicySpan opens the privacy policy and sits on "Privacy Policy". termsSpan opens
        // the terms and sits on "Term of service". Both are property initializers, so they already
        // exist when onViewCreated calls initViews, even though they are declared further down.
        termsText.setSpan(privacyPolicySpan,
            getString(R.string.login_signup_terms).length - "Privacy Policy".length,
            getString(R.string.login_signup_terms).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        termsText.setSpan(termsSpan,
            getString(R.string.login_signup_terms).length - "Term of service and Privacy Policy".length,
            getString(R.string.login_signup_terms).length - "and Privacy Policy".length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        view!!.findViewById<AppCompatTextView>(R.id.textView_terms_profile).text = termsText
        // ClickableSpan.onClick fires on tap only when the TextView uses a link movement method.
        view!!.findViewById<AppCompatTextView>(R.id.textView_terms_profile).movementMethod = LinkMovementMethod.getInstance()
        // Runs here with the stored, possibly older user data; setData runs it again once the
        // server copy has been stored.
        setSpinner()
        val userId = storeUserData.getUser(Utils.USER).userId
        // A null id throws here, while an empty id means no account yet and shows the guest or
        // registration layout.
        if (userId!!.isNotEmpty()) {
            view!!.findViewById<LinearLayout>(R.id.layout_guest_profile).visibility = View.GONE
            view!!.findViewById<AppCompatTextView>(R.id.textView_logout_profile).visibility = View.VISIBLE
            // Guest logins get logout but no change-password icon.
            if (storeUserData.getUser(Utils.USER).loginType == "Guest") {
                view!!.findViewById<ImageView>(R.id.imageView_change_password_profile).visibility = View.GONE
            } else {
                view!!.findViewById<ImageView>(R.id.imageView_change_password_profile).visibility = View.VISIBLE
            }
            // The request is asynchronous, so the form fields fill only when its response reaches
            // setData.
            getUserDetails()

        } else {
            view!!.findViewById<LinearLayout>(R.id.layout_guest_profile).visibility = View.VISIBLE
            view!!.findViewById<AppCompatTextView>(R.id.textView_logout_profile).visibility = View.GONE
            view!!.findViewById<ImageView>(R.id.imageView_change_password_profile).visibility = View.GONE
        }
        // Wired in both branches; each handler checks the stored user id again at click time, not
        // the value read here.
        setOnClickListener()
    }

    /**
     * Fills the gender and birth-year spinners and selects the stored values for a signed-in user,
     * else index 0. The whole body is inside try, so a non-numeric birthYear makes toInt throw
     * NumberFormatException. That exception is caught after gender is already set and leaves the
     * year spinner at its default.
     */
    private fun setSpinner() {
        try {
            val userItem = storeUserData.getUser(Utils.USER)
            // Uses isNullOrEmpty, so a null id counts as not signed in here instead of throwing.
            val isSignedIn = !userItem.userId.isNullOrEmpty()
            val arrayList = ArrayList<String>()
            arrayList.add("Male")
            arrayList.add("Female")
            val adapter = ArrayAdapter<String>(appActivity, R.layout.simple_list_item_1, arrayList)
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)
            view!!.findViewById<AppCompatSpinner>(R.id.spinner_gender_profile).setAdapter(adapter)
            if (isSignedIn) {
                // Any non-empty gender other than "Male" selects index 1 (Female); an empty gender
                // selects Male.
                if (userItem.gender!!.isNotEmpty()) {
                    when (userItem.gender) {
                        "Male" -> view!!.findViewById<AppCompatSpinner>(R.id.spinner_gender_profile).setSelection(0)
                        else -> view!!.findViewById<AppCompatSpinner>(R.id.spinner_gender_profile).setSelection(1)
                    }
                } else {
                    view!!.findViewById<AppCompatSpinner>(R.id.spinner_gender_profile).setSelection(0)
                }
            } else {
                view!!.findViewById<AppCompatSpinner>(R.id.spinner_gender_profile).setSelection(0)
            }

            // 200 entries, 1900 through 2099, so index = year - 1900; for example 1985 sits at
            // index 85.
            val yearList = ArrayList<Int>()
            for (i in 0..199) {
                yearList.add(1900 + i)
            }
            val yearAdapter = ArrayAdapter<Int>(appActivity, R.layout.simple_list_item_1, yearList)
            yearAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)
            view!!.findViewById<AppCompatSpinner>(R.id.spinner_birth_profile).setAdapter(yearAdapter)
            if (isSignedIn) {
                if (userItem.birthYear!!.isNotEmpty()) {
                    // A linear search that parses birthYear again on each pass. The return ends
                    // setSpinner, which has nothing left to do. A year outside 1900–2099 falls
                    // through to index 0, which is 1900.
                    for (i in yearList.indices) {
                        if (yearList[i] == userItem.birthYear!!.toInt()) {
                            view!!.findViewById<AppCompatSpinner>(R.id.spinner_birth_profile).setSelection(i)
                            return
                        }
                    }
                    view!!.findViewById<AppCompatSpinner>(R.id.spinner_birth_profile).setSelection(0)
                } else {
                    view!!.findViewById<AppCompatSpinner>(R.id.spinner_birth_profile).setSelection(0)
                }
            } else {
                view!!.findViewById<AppCompatSpinner>(R.id.spinner_birth_profile).setSelection(0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both spans start the same TermsActivity and differ only in the "tag" extra value they put on
     * the intent.
     */
    private val privacyPolicySpan = object : ClickableSpan() {
        override fun onClick(v: View) {
            startActivity(Intent(appActivity, TermsActivity::class.java).putExtra("tag", "privacy_policy"))
        }
    }

    var termsSpan: ClickableSpan = object : ClickableSpan() {
        override fun onClick(v: View) {
            startActivity(Intent(appActivity, TermsActivity::class.java).putExtra("tag", "terms_and_condtion"))
        }
    }

    /**
     * Both branches resolve a filesystem path into realpath and load a circular 100×100 preview.
     * They then upload at once for a signed-in user. Without an account the image waits until Save
     * starts registration. Any result other than RESULT_OK is ignored and realpath keeps its
     * previous value.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == GALLERY_CLICK) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    return
                }
                // data.data!! throws if the picker returns no URI. The URI is turned into a path
                // because the upload methods read the image through File(realpath).
                val selectedImageUri = data.data
                val s = ImageFilePath.getPath(appActivity, selectedImageUri!!)
                Log.i("Image File Path", "" + s)
                realpath = s
                // onResourceReady returns true, which tells Glide the listener set the image
                // itself, so the circular drawable is not replaced by the plain bitmap.
                // onLoadFailed returns false, so Glide's own failure handling on the target goes
                // ahead.
                Glide.with(appActivity)
                    .asBitmap()
                    .load(selectedImageUri)
                    .apply(RequestOptions().centerCrop().override(100, 100))
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                            Log.d("TestData", "")
                            return false
                        }

                        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: com.bumptech.glide.load.DataSource?, isFirstResource: Boolean): Boolean {

                            val roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, resource)
                            roundedBitmapDrawable.isCircular = true

                            view!!.findViewById<ImageView>(R.id.imageView_profile_profile).setImageDrawable(roundedBitmapDrawable)
                            return true
                        }
                    }).into(view!!.findViewById<ImageView>(R.id.imageView_profile_profile))

                isImageSelected = true
                // The upload starts right after the preview load has been started, not after it
                // completes; it reads realpath and does not depend on the preview.
                val userId = storeUserData.getUser(Utils.USER).userId
                if (userId!!.isNotEmpty()) {
                    updateProfileImage()
                }
            }
        } else if (requestCode == CAMERA_CLICK) {
            if (resultCode == Activity.RESULT_OK) {

                // The camera returns no data URI; the photo is in the file that imagefileUri, set
                // in openDialog before launch, points to.
                val s = ImageFilePath.getPath(appActivity, imagefileUri)
                if (imagefileUri == null) {
                    Log.i("Image File Path", "null")
                }
                Log.i("Image File Path", "" + s)
                realpath = s
                Glide.with(appActivity)
                    .asBitmap()
                    .load(imagefileUri)
                    .apply(RequestOptions().centerCrop().override(100, 100))
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                            Log.d("TestData", "")
                            return false
                        }

                        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: com.bumptech.glide.load.DataSource?, isFirstResource: Boolean): Boolean {

                            val roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, resource)
                            roundedBitmapDrawable.isCircular = true

                            view!!.findViewById<ImageView>(R.id.imageView_profile_profile).setImageDrawable(roundedBitmapDrawable)
                            return true
                        }
                    }).into(view!!.findViewById<ImageView>(R.id.imageView_profile_profile))
                isImageSelected = true
                val userId = storeUserData.getUser(Utils.USER).userId
                if (userId!!.isNotEmpty()) {
                    updateProfileImage()
                }
            }
        }
    }

    /**
     * Save validates first name, then last name, then zip code; the first empty field gets an
     * error and focus, and the later fields are not checked on that tap.
     */
    private fun setOnClickListener() {
        val toolbar = view!!.findViewById<View>(R.id.toolbar_profile)
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // when the menu is tapped.
        toolbar.findViewById<LinearLayout>(R.id.menu).setOnClickListener { (appActivity as MainActivity).openDrawer() }
        view!!.findViewById<AppCompatButton>(R.id.button_save_profile).setOnClickListener {
            if (view!!.findViewById<AppCompatEditText>(R.id.editText_f_name_profile).text.toString().trim().isEmpty()) {
                view!!.findViewById<AppCompatEditText>(R.id.editText_f_name_profile).error = "Enter First Name"
                view!!.findViewById<AppCompatEditText>(R.id.editText_f_name_profile).requestFocus()
            } else if (view!!.findViewById<AppCompatEditText>(R.id.editText_l_name_profile).text.toString().trim().isEmpty()) {
                view!!.findViewById<AppCompatEditText>(R.id.editText_l_name_profile).error = "Enter Last Name"
                view!!.findViewById<AppCompatEditText>(R.id.editText_l_name_profile).requestFocus()
            } else if (view!!.findViewById<AppCompatEditText>(R.id.editText_zip_profile).text.toString().trim().isEmpty()) {
                view!!.findViewById<AppCompatEditText>(R.id.editText_zip_profile).error = "Enter Zip Code"
                view!!.findViewById<AppCompatEditText>(R.id.editText_zip_profile).requestFocus()
            } else {
                val userId = storeUserData.getUser(Utils.USER).userId
                // A signed-in user's save sends only the text fields, because the image was
                // uploaded when it was picked. Registration instead needs an image, so it waits
                // until realpath is set.
                if (userId!!.isNotEmpty()) {
                    updateProfile()
                } else {

                    if (realpath.isEmpty()) {
                        Snackbar.make(view!!.findViewById<AppCompatButton>(R.id.button_save_profile), "Select Profile Image", Snackbar.LENGTH_SHORT).show()
                    } else {
                        simpleRegisterCallApi()
                    }

                }
            }
        }
        // Guest login, image picking, logout and password change each start from their own view
        // below.
        view!!.findViewById<AppCompatTextView>(R.id.textView_guest_profile).setOnClickListener { guestCallApi() }
        view!!.findViewById<ImageView>(R.id.imageView_profile_profile).setOnClickListener { openDialog() }
        view!!.findViewById<AppCompatTextView>(R.id.textView_logout_profile).setOnClickListener { try {
            logoutAPI()
        } catch (e: Exception) {
            e.printStackTrace()
        } }
        view!!.findViewById<ImageView>(R.id.imageView_change_password_profile).setOnClickListener { openChangePasswordDialog() }
    }

    /**
     * Uses a plain Dialog with a transparent window background, so only the inflated layout's own
     * background shows. Old and new passwords must be non-empty after trimming, but new and
     * confirm are compared untrimmed, so "abc " and "abc" do not match.
     */
    private fun openChangePasswordDialog() {
        try {
            val alertDialog = Dialog(appActivity)
            alertDialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            alertDialog.window.setBackgroundDrawableResource(android.R.color.transparent)
            val dialogView = LayoutInflater.from(appActivity).inflate(R.layout.dialog_change_password, null)
            alertDialog.setContentView(dialogView)

            dialogView.findViewById<AppCompatButton>(R.id.button_update_password).setOnClickListener {
                if (dialogView.findViewById<AppCompatEditText>(R.id.editText_old_password).text.toString().trim().isEmpty()) {
                    Toast.makeText(appActivity, "Enter old password", Toast.LENGTH_LONG).show()
                } else if (dialogView.findViewById<AppCompatEditText>(R.id.editText_new_password).text.toString().trim().isEmpty()) {
                    Toast.makeText(appActivity, "Enter new password", Toast.LENGTH_LONG).show()
                } else if (dialogView.findViewById<AppCompatEditText>(R.id.editText_new_password).text.toString() != dialogView.findViewById<AppCompatEditText>(R.id.editText_confirm_change_password).text.toString()) {
                    Toast.makeText(appActivity, "Password not matched", Toast.LENGTH_LONG).show()
                } else {
                    // The dialog is closed before the request; changePassword still reads the
                    // fields from dialogView, which stays in memory.
                    alertDialog.cancel()
                    changePassword(dialogView)
                }
            }
            alertDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Storage permission comes first: if it is not granted, the method only requests it with code
     * 11 and returns. Nothing in this class reopens the chooser afterwards, so the user taps the
     * image again.
     */
    private fun openDialog() {

        hasStoragePermission = ContextCompat.checkSelfPermission(appActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val permission: Array<String> = mutableListOf(Manifest.permission.WRITE_EXTERNAL_STORAGE).toTypedArray()
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(permission, 11)
        } else {
            // mkdirs also creates missing parent folders, and the folder is named after the
            // app_name string.
            val folder = File(Environment.getExternalStorageDirectory(), "/" + resources.getString(R.string.app_name))
            if (!folder.exists()) {
                folder.mkdirs()
                folder.mkdir()
            }
            // Assigned on every call, even when the gallery is chosen afterwards.
            profileImageFile = File(Environment.getExternalStorageDirectory(), "/" + resources.getString(R.string.app_name) + "/profile.png")

            val builders = AlertDialog.Builder(appActivity)
            builders.setTitle("Choose Image Source")
            // The which index follows the array order: 0 is Gallery, 1 is Camera.
            builders.setItems(arrayOf("Gallery", "Camera")) { _, which ->
                when (which) {
                    0 -> {
                        val intent = Intent()
                        intent.type = "image/*"
                        intent.action = Intent.ACTION_GET_CONTENT
                        // The fragment's own startActivityForResult is used, so the result comes
                        // back to this fragment's onActivityResult under GALLERY_CLICK.
                        startActivityForResult(Intent.createChooser(intent, "Select File"), GALLERY_CLICK)
                    }
                    1 -> {

                        hasCameraPermission = ContextCompat.checkSelfPermission(appActivity, Manifest.permission.CAMERA)
                        // Camera permission is checked separately and requested with code 12, and
                        // the same tap-again rule applies.
                        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                            val permission1: Array<String> = mutableListOf(Manifest.permission.CAMERA).toTypedArray()
                            requestPermissions(permission1, 12)
                        } else {
                            // Passing a file URI as EXTRA_OUTPUT makes the camera write the full
                            // image into profileImageFile instead of returning data in the result
                            // intent.
                            imagefileUri = Uri.fromFile(profileImageFile)
                            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imagefileUri)
                            startActivityForResult(intent, CAMERA_CLICK)
                        }
                    }
                }
            }
            builders.show()
        }
    }

    /**
     * Without a connection the method returns silently and the HUD is never shown. Each text field
     * goes as its own multipart text part. The image goes as a file part named "profile_image",
     * labelled image/jpeg whatever its real format. Success stores the returned user, starts
     * MainActivity and finishes the current one, so the profile screen is rebuilt with a stored
     * id.
     */
    private fun simpleRegisterCallApi() {
        try {
            if (!NetworkUtil.isConnected(appActivity)) return
            kpProgressHUD.show()
            var first_name_body = RequestBody.create(MediaType.parse("multipart/form-data"), view!!.findViewById<AppCompatEditText>(R.id.editText_f_name_profile).text.toString().trim())

            var last_name_body = RequestBody.create(MediaType.parse("multipart/form-data"), view!!.findViewById<AppCompatEditText>(R.id.editText_l_name_profile).text.toString().trim())

            var email_body = RequestBody.create(MediaType.parse("multipart/form-data"), view!!.findViewById<AppCompatEditText>(R.id.editText_email_profile).text.toString().trim())

            var password_body = RequestBody.create(MediaType.parse("multipart/form-data"), view!!.findViewById<AppCompatEditText>(R.id.editText_password_profile).text.toString().trim())

            // The spinner items are the strings "Male" or "Female" and a year such as "1985".
            var gender_body = RequestBody.create(MediaType.parse("multipart/form-data"), view!!.findViewById<AppCompatSpinner>(R.id.spinner_gender_profile).selectedItem.toString())

            var birth_year_body = RequestBody.create(MediaType.parse("multipart/form-data"), view!!.findViewById<AppCompatSpinner>(R.id.spinner_birth_profile).selectedItem.toString())

            var zip_code_body = RequestBody.create(MediaType.parse("multipart/form-data"), view!!.findViewById<AppCompatEditText>(R.id.editText_zip_profile).text.toString().trim())

            var device_id_body = RequestBody.create(MediaType.parse("multipart/form-data"), Utils.getAndroidId(appActivity))

            var device_type_body = RequestBody.create(MediaType.parse("multipart/form-data"), Utils.DEVICE_TYPE)

            var device_token_body = RequestBody.create(MediaType.parse("multipart/form-data"), storeUserData.getString(Utils.DEVICE_TOKEN))


            var profile_image_body = RequestBody.create(MediaType.parse("image/jpeg"), File(realpath))
            var image = MultipartBody.Part.createFormData("profile_image", File(realpath).name, profile_image_body)

            // The parameters are positional, so this order decides which value fills which server
            // field.
            val call = Utils.callApi().simpleRegister(
                first_name_body,
                last_name_body,
                email_body,
                password_body,
                zip_code_body,
                gender_body,
                birth_year_body,
                device_id_body,
                device_type_body,
                device_token_body,
                image
            )
            call.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (kpProgressHUD.isShowing) {
                        kpProgressHUD.dismiss()
                    }
                    try {
                        // body() is null for non-2xx responses. Gson then returns null for the
                        // null string, and reading userItem.message throws, which the catch below
                        // absorbs.
                        val string = response.body()?.string()
                        Log.d("APIResponse", "Data : $string")
                        val userItem = Gson().fromJson(string, UserItem::class.java)
                        Toast.makeText(appActivity, userItem.message, Toast.LENGTH_LONG).show()
                        // A null success throws and is caught, so neither storing nor navigation
                        // happens; the server message has already been toasted.
                        if (userItem.success!!) {
                            storeUserData.setUser(Utils.USER, userItem)
                            startActivity(Intent(appActivity, MainActivity::class.java))
                            (appActivity as MainActivity).finish()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // A transport failure only hides the HUD; no message reaches the user.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    if (kpProgressHUD.isShowing) kpProgressHUD.dismiss()
                }
            })
        } catch (e: Exception) {
            // Any exception after show() would otherwise leave the HUD on screen.
            kpProgressHUD.dismiss()
            e.printStackTrace()
        }
    }

    /**
     * Sends the text fields as typed, untrimmed, though validation trimmed them. Success does not
     * write to storeUserData; it only broadcasts Utils.ACTION_SET_USER for whatever receiver
     * listens for it.
     */
    private fun updateProfile() {
        try {
            if (!NetworkUtil.isConnected(appActivity)) return
            kpProgressHUD.show()
            // Reached only from Save when the stored id is non-empty, so the !! below holds on
            // that path.
            val user_id = storeUserData.getUser(Utils.USER).userId
            val call = Utils.callApi().updateProfile(
                user_id!!,
                view!!.findViewById<AppCompatEditText>(R.id.editText_f_name_profile).text.toString(),
                view!!.findViewById<AppCompatEditText>(R.id.editText_l_name_profile).text.toString(),
                view!!.findViewById<AppCompatSpinner>(R.id.spinner_gender_profile).selectedItem.toString(),
                view!!.findViewById<AppCompatSpinner>(R.id.spinner_birth_profile).selectedItem.toString(),
                view!!.findViewById<AppCompatEditText>(R.id.editText_zip_profile).text.toString()
            )
            call.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (kpProgressHUD.isShowing) {
                        kpProgressHUD.dismiss()
                    }
                    try {
                        val string = response.body()?.string()
                        val userItem = Gson().fromJson(string, UserItem::class.java)
                        Toast.makeText(appActivity, userItem.message, Toast.LENGTH_LONG).show()
                        if (userItem.success!!) {
                            val intent = Intent()
                            intent.action = Utils.ACTION_SET_USER
                            appActivity.sendBroadcast(intent)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    if (kpProgressHUD.isShowing) kpProgressHUD.dismiss()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends Utils.LOGIN_TYPE with the device id and type. On success it follows the same path as
     * registration: store the user, start MainActivity and finish the current activity.
     */
    private fun guestCallApi() {
        try {
            if (!NetworkUtil.isConnected(appActivity)) return
            kpProgressHUD.show()
            val call = Utils.callApi().guestLogin(Utils.LOGIN_TYPE, Utils.getAndroidId(appActivity), Utils.DEVICE_TYPE)
            call.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (kpProgressHUD.isShowing) {
                        kpProgressHUD.dismiss()
                    }
                    try {
                        val string = response.body()?.string()
                        val userItem = Gson().fromJson(string, UserItem::class.java)
                        Toast.makeText(appActivity, userItem.message, Toast.LENGTH_LONG).show()
                        if (userItem.success!!) {
                            storeUserData.setUser(Utils.USER, userItem)
                            startActivity(Intent(appActivity, MainActivity::class.java))
                            (appActivity as MainActivity).finish()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    if (kpProgressHUD.isShowing) kpProgressHUD.dismiss()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * On success the server copy replaces the stored user and setData reads it back from storage.
     * On any failure the form keeps what initViews built from the stored data.
     */
    private fun getUserDetails() {
        try {
            if (!NetworkUtil.isConnected(appActivity)) return
            kpProgressHUD.show()

            // The safe call still leads to !!, so a missing user throws and is caught by the outer
            // catch.
            val user_id = storeUserData.getUser(Utils.USER)?.userId
            val call = Utils.callApi().getProfile(user_id!!)
            call.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (kpProgressHUD.isShowing) {
                        kpProgressHUD.dismiss()
                    }
                    try {
                        val string = response.body()?.string()
                        val userItem = Gson().fromJson(string, UserItem::class.java)
                        if (userItem.success!!) {
                            storeUserData.setUser(Utils.USER, userItem)
                            setData()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    if (kpProgressHUD.isShowing) kpProgressHUD.dismiss()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The response is parsed with org.json. The server message is shown whether success is true or
     * false. A missing or non-boolean "success" key throws JSONException, which skips the toast.
     */
    private fun changePassword(dialogView: View) {
        try {
            if (!NetworkUtil.isConnected(appActivity)) return
            kpProgressHUD.show()
            val user_id = storeUserData.getUser(Utils.USER)?.userId
            val call = Utils.callApi().changePassword(
                user_id!!,
                dialogView.findViewById<AppCompatEditText>(R.id.editText_old_password).text.toString(),
                dialogView.findViewById<AppCompatEditText>(R.id.editText_new_password).text.toString()
            )
            call.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (kpProgressHUD.isShowing) {
                        kpProgressHUD.dismiss()
                    }
                    try {
                        val string = response.body()?.string()
                        val jsonObject = JSONObject(string)
                        jsonObject.getBoolean("success")
                        Toast.makeText(appActivity, jsonObject.getString("message"), Toast.LENGTH_LONG).show()

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    if (kpProgressHUD.isShowing) kpProgressHUD.dismiss()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only a true "success" clears local state, in this order: stored user, session, local
     * database. Then WelcomeActivity starts with NEW_TASK and CLEAR_TASK, which drops the existing
     * task's activities so Back cannot return here. Otherwise the server message is shown and
     * local data is kept.
     */
    private fun logoutAPI() {
        try {
            if (!NetworkUtil.isConnected(appActivity)) return
            kpProgressHUD.show()
            val user_id = storeUserData.getUser(Utils.USER)?.userId
            val loginType = storeUserData.getUser(Utils.USER)?.loginType
            var callService = Utils.callApi().logout(user_id!!, loginType!!)

            callService.enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                    if (kpProgressHUD.isShowing) kpProgressHUD.dismiss()
                    try {
                        val string = response.body()?.string()
                        val jsonObject = JSONObject(string)
                        if (jsonObject.getBoolean("success")) {
                            storeUserData.clearData(appActivity)
                            sessionData.destroySessaion()
                            // The first access to database creates the handler here.
                            database.deleteAll()
                            startActivity(Intent(appActivity, WelcomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                        } else {
                            Toast.makeText(appActivity, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    if (kpProgressHUD.isShowing) kpProgressHUD.dismiss()
                }
            })

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the user id as a multipart text part together with the image file part built from
     * realpath. The server message is toasted in every parsed case, and success also broadcasts
     * Utils.ACTION_SET_USER.
     */
    private fun updateProfileImage() {
        try {
            if (!NetworkUtil.isConnected(appActivity)) return
            kpProgressHUD.show()

            val user_id = storeUserData.getUser(Utils.USER)?.userId
            var user_id_body = RequestBody.create(MediaType.parse("multipart/form-data"), user_id)
            var profile_image = RequestBody.create(MediaType.parse("image/jpeg"), File(realpath))
            var image = MultipartBody.Part.createFormData("profile_image", File(realpath).name, profile_image)
            val call = Utils.callApi().updateProfileImage(user_id_body, image)
            call.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (kpProgressHUD.isShowing) {
                        kpProgressHUD.dismiss()
                    }
                    try {
                        val string = response.body()?.string()
                        val jsonObject = JSONObject(string)
                        if (jsonObject.getBoolean("success")) {
                            val intent = Intent()
                            intent.action = Utils.ACTION_SET_USER
                            appActivity.sendBroadcast(intent)
                        }
                        Toast.makeText(appActivity, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    if (kpProgressHUD.isShowing) kpProgressHUD.dismiss()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * For guest users only the default avatar is set, and the text fields stay as they are. Other
     * users get the name and zip fields, a fresh setSpinner run using the newly stored data and
     * the remote profile image.
     */
    private fun setData() {
        try {
            val user = storeUserData.getUser(Utils.USER)
            if (user.loginType == "Guest") {
                view!!.findViewById<ImageView>(R.id.imageView_profile_profile).setImageResource(R.drawable.icon_avatar)
            } else {
                view!!.findViewById<AppCompatEditText>(R.id.editText_f_name_profile).setText(user.firstName)
                view!!.findViewById<AppCompatEditText>(R.id.editText_l_name_profile).setText(user.lastName)
                view!!.findViewById<AppCompatEditText>(R.id.editText_zip_profile).setText(user.zipCode)
                setSpinner()
                // A null profileImage throws here after the text fields are already filled; the
                // catch leaves the image view unchanged.
                if (user.profileImage!!.isNotEmpty()) {
                    Glide.with(appActivity).asBitmap()
                        .load(user.profileImage)

                        .apply(RequestOptions().centerCrop().override(100, 100))
                        .listener(object : RequestListener<Bitmap> {
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                                Log.d("TestData", "")
                                return false
                            }

                            override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: com.bumptech.glide.load.DataSource?, isFirstResource: Boolean): Boolean {
                                // A null bitmap falls back to the default avatar; returning true
                                // keeps Glide from setting anything else on the view.
                                if (resource != null) {
                                    val roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, resource)
                                    roundedBitmapDrawable.isCircular = true
                                    view!!.findViewById<ImageView>(R.id.imageView_profile_profile).setImageDrawable(roundedBitmapDrawable)
                                } else {
                                    view!!.findViewById<ImageView>(R.id.imageView_profile_profile).setImageResource(R.drawable.icon_avatar)
                                }
                                return true
                            }
                        }).into(view!!.findViewById<ImageView>(R.id.imageView_profile_profile))
                } else {
                    view!!.findViewById<ImageView>(R.id.imageView_profile_profile).setImageResource(R.drawable.icon_avatar)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
