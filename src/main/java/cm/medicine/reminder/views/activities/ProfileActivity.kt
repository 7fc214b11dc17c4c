/*
 * Shows a profile screen that either registers a new account (or starts a guest session) or, when
 * a stored user has a non-empty userId, loads, edits and saves that user's profile. onCreate sets
 * activity, and then initViews builds the terms link, fills the gender and birth-year spinners,
 * picks the guest or signed-in layout and wires the click handlers. Each server call checks
 * connectivity, shows the shared kpProgressHUD, enqueues a Retrofit call and dismisses the HUD in
 * both onResponse and onFailure. A picked or captured photo goes through onActivityResult into
 * realpath, which registration and updateProfileImage read as the file to upload. Successful
 * registration, guest login and profile fetch save the returned UserItem through storeUserData,
 * and the other methods read it back from there.
 */
package cm.medicine.reminder.views.activities

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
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
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.AppCompatTextView
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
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

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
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

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The signed-in test used throughout is storeUserData.getUser(Utils.USER)!!.userId!!.isNotEmpty().
 * The !! assertions require a stored user with a non-null userId; without one, the check throws
 * instead of returning false.
 */
class ProfileActivity : AppCompatActivity() {

    /**
     * Set to this in onCreate and used as the Context for dialogs, toasts, Glide and intents. Any
     * member that reads it must not run before onCreate.
     */
    lateinit var activity: AppCompatActivity
    lateinit var sessionData: SessionData
    lateinit var storeUserData: StoreUserData
    /**
     * Hold the last checkSelfPermission results for CAMERA and WRITE_EXTERNAL_STORAGE, which
     * openDialog compares with PackageManager.PERMISSION_GRANTED.
     */
    var hasCameraPermission: Int = 0
    var hasStoragePermission: Int = 0
    /**
     * Built on first access from activity, so it needs onCreate to have run. In this class only
     * logoutAPI uses it, to delete all rows after a successful logout.
     */
    val database: DatabaseHandler by lazy {
        DatabaseHandler(this@ProfileActivity.activity)
    }
    /**
     * Request codes passed to startActivityForResult. onActivityResult uses these values to tell a
     * gallery result from a camera result.
     */
    private var GALLERY_CLICK = 1001
    private var CAMERA_CLICK = 1002
    /**
     * Filesystem path of the chosen or captured image. An empty value means no image, which makes
     * simpleRegisterCallApi send the request without an image; updateProfileImage builds its
     * upload from this path.
     */
    var realpath = ""
    /**
     * Set to true whenever a gallery or camera result arrives with RESULT_OK.
     */
    var isImageSelected = false
    var hasReadPermission = 0
    var askOnceAgain = false
    /**
     * file Uri of profileImageFile, given to the camera as EXTRA_OUTPUT. The camera branch of
     * onActivityResult reads the capture back from this Uri, because the image is written to that
     * file and not returned in the Intent.
     */
    var ImagefileUri: Uri? = null
    var profileImageFile: File? = null

    /**
     * One HUD is shared by all calls. setCancellable(false) stops the user from dismissing it, so
     * every callback path must dismiss it.
     */
    lateinit var kpProgressHUD: KProgressHUD

    /**
     * Attached to the "Privacy Policy" range of the terms text; opens TermsActivity with tag
     * privacy_policy.
     */
    private val privacyPolicySpan: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            startActivity(
                Intent(activity, TermsActivity::class.java)
                    .putExtra("tag", "privacy_policy")
            )
        }
    }
    /**
     * Attached to the "Term of service" range of the terms text; opens TermsActivity with tag
     * terms_and_condtion.
     */
    var termsSpan: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            startActivity(
                Intent(activity, TermsActivity::class.java)
                    .putExtra("tag", "terms_and_condtion")
            )
        }
    }

    /**
     * The order of steps matters. activity must be set before initViews, because initViews and the
     * lazy database use it. The theme is applied before setContentView so the layout inflates with
     * that theme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.activity = this
        Utils.setTheme(this@ProfileActivity)
        setContentView(R.layout.activity_profile)
        initViews()
    }

    /**
     * Builds the whole screen state; it runs once, from onCreate.
     */
    private fun initViews() {
        storeUserData = StoreUserData(this@ProfileActivity.activity)
        sessionData = SessionData(this@ProfileActivity)
        // Marks the session as not showing the notification screen while the profile is open.
        sessionData.isNotificationActivityOpened = false
        val header = findViewById<View>(R.id.toolbar_register)
        val title = header.findViewById<AppCompatTextView>(R.id.title)
        title.text = getString(R.string.welcome_create_profile)


        // Configured only here; each API method calls show() on it before its request.
        kpProgressHUD = KProgressHUD(activity)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)

        // The terms text ends with "Term of service and Privacy Policy"; both parts are bold and clickable
        val ss: Spannable = SpannableString(getString(R.string.login_signup_terms))
        // Offsets are counted back from the end of the string. For a 60-character string, "Privacy
        // Policy" (14 characters) spans offsets 46 to 60.
        ss.setSpan(
            StyleSpan(Typeface.BOLD),
            getString(R.string.login_signup_terms).length - "Privacy Policy".length,
            getString(R.string.login_signup_terms).length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // For the same 60 characters, the 34-character phrase starts at 26 and "and Privacy
        // Policy" (18 characters) starts at 42. This bold range is therefore 26 to 42 and covers
        // "Term of service" plus its trailing space.
        ss.setSpan(
            StyleSpan(Typeface.BOLD),
            getString(R.string.login_signup_terms).length - "Term of service and Privacy Policy".length,
            getString(R.string.login_signup_terms).length - "and Privacy Policy".length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        ss.setSpan(
            privacyPolicySpan,
            getString(R.string.login_signup_terms).length - "Privacy Policy".length,
            getString(R.string.login_signup_terms).length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // This span uses the same range as the bold span above. A tap on "Term of service" opens
        // the terms page, and a tap on "Privacy Policy" opens the privacy page through
        // privacyPolicySpan.
        ss.setSpan(
            termsSpan,
            getString(R.string.login_signup_terms).length - "Term of service and Privacy Policy".length,
            getString(R.string.login_signup_terms).length - "and Privacy Policy".length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // LinkMovementMethod is needed so that taps on the ClickableSpans reach their onClick
        // methods.
        findViewById<AppCompatTextView>(R.id.textView_terms_register).text = ss
        findViewById<AppCompatTextView>(R.id.textView_terms_register).movementMethod =
            LinkMovementMethod.getInstance()

        // Filled before the user check so that both layouts have spinner adapters; setData calls
        // it again after the profile fetch.
        setSpinner()

        // Signed-in branch: hides the guest option, shows logout and fetches the latest profile
        // from the server.
        if (storeUserData.getUser(Utils.USER)!!.userId!!.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.layout_guest).visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.textView_logout).visibility = View.VISIBLE
            // Guest accounts have no password to change, so the change-password button is hidden
            // for them.
            if (storeUserData.getUser(Utils.USER)!!.loginType == "Guest") {
                findViewById<ImageView>(R.id.imageView_change_password).visibility = View.GONE
            } else {
                findViewById<ImageView>(R.id.imageView_change_password).visibility = View.VISIBLE
            }
            getUserDetails()
        } else {
            // No user id yet: the screen works as registration with a guest option, and has no
            // logout and no password change.
            findViewById<LinearLayout>(R.id.layout_guest).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.textView_logout).visibility = View.GONE
            findViewById<ImageView>(R.id.imageView_change_password).visibility = View.GONE
        }
        setOnClickListener()

    }

    /**
     * Fills both spinners and selects the stored values when a user exists. Any exception, such as
     * a stored birth year that is not a number, is caught and printed; the adapters set before it
     * stay in place.
     */
    private fun setSpinner() {
        try {

            // isUpdate is true only for a stored user whose userId is non-null and non-empty.
            val isUpdate = storeUserData.getUser(Utils.USER)!!.userId != null &&
                    storeUserData.getUser(Utils.USER)!!.userId!!.isNotEmpty()
            val genders = ArrayList<String>()
            genders.add("Male")
            genders.add("Female")
            val adapter =
                ArrayAdapter(
                    this@ProfileActivity.activity,
                    R.layout.simple_list_item_1,
                    genders
                )
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)
            findViewById<AppCompatSpinner>(R.id.spinner_gender).adapter = adapter
            // A stored gender of "Male" selects index 0, and any other non-empty value selects
            // index 1 ("Female"). When there is no stored gender, the first item is selected.
            if (isUpdate && storeUserData!!.getUser(Utils.USER)!!.gender!!.isNotEmpty()) {
                if (storeUserData!!.getUser(Utils.USER)!!.gender == "Male") {
                    findViewById<AppCompatSpinner>(R.id.spinner_gender).setSelection(0)
                } else {
                    findViewById<AppCompatSpinner>(R.id.spinner_gender).setSelection(1)
                }
            } else {
                findViewById<AppCompatSpinner>(R.id.spinner_gender).setSelection(0)
            }

            // Birth years from 1900 to 2099
            val birthYears = ArrayList<Int>()
            // Index i holds the year 1900 + i, so the list runs from 1900 to 2099 and a year Y is
            // at index Y - 1900.
            for (i in 0 until 200) {
                birthYears.add(1900 + i)
            }
            val birthYearAdapter =
                ArrayAdapter(
                    this@ProfileActivity.activity,
                    R.layout.simple_list_item_1,
                    birthYears
                )
            birthYearAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)
            findViewById<AppCompatSpinner>(R.id.spinner_birth).adapter = birthYearAdapter
            // A stored birth year of "1985" matches at index 85. The return exits setSpinner at
            // once, which is its last step. If no year matches, index 0 (1900) is selected.
            if (isUpdate && storeUserData!!.getUser(Utils.USER)!!.birthYear!!.isNotEmpty()) {
                for (i: Int in 0 until birthYears.size) {
                    val year: Int? = birthYears[i]
                    if (year != null && year == storeUserData?.getUser(Utils.USER)!!.birthYear!!.toInt()
                    ) {
                        findViewById<AppCompatSpinner>(R.id.spinner_birth).setSelection(i)
                        return
                    }
                }
                findViewById<AppCompatSpinner>(R.id.spinner_birth).setSelection(0)
            } else {
                findViewById<AppCompatSpinner>(R.id.spinner_birth).setSelection(0)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setOnClickListener() {
        // Checks first name, last name and zip in that order and stops at the first blank one,
        // marking it with an error and focusing it. Email and password are not checked here. A
        // valid form updates a signed-in user or registers a new one.
        findViewById<AppCompatButton>(R.id.button_save).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                if (findViewById<AppCompatEditText>(R.id.editText_f_name).text.toString()
                        .trim().length == 0
                ) {
                    findViewById<AppCompatEditText>(R.id.editText_f_name).setError("Enter First Name")
                    findViewById<AppCompatEditText>(R.id.editText_f_name).requestFocus()
                } else if (findViewById<AppCompatEditText>(R.id.editText_l_name).text.toString()
                        .trim().length == 0
                ) {
                    findViewById<AppCompatEditText>(R.id.editText_l_name).setError("Enter Last Name")
                    findViewById<AppCompatEditText>(R.id.editText_l_name).requestFocus()
                } else if (findViewById<AppCompatEditText>(R.id.editText_zip).text.toString()
                        .trim().length == 0
                ) {
                    findViewById<AppCompatEditText>(R.id.editText_zip).setError("Enter Zip Code")
                    findViewById<AppCompatEditText>(R.id.editText_zip).requestFocus()
                } else {
                    // The same stored-user test as initViews chooses between update and
                    // registration.
                    if (storeUserData.getUser(Utils.USER)!!.userId!!.isNotEmpty()) {
                        updateProfile()
                    } else {
                        simpleRegisterCallApi()
                    }
                }
            }
        })

        // Guest login is sent without reading any form field.
        findViewById<AppCompatTextView>(R.id.textView_guest).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                guestCallApi()
            }
        })
        // Tapping the profile image starts the image-source flow, which begins with the storage
        // permission check.
        findViewById<ImageView>(R.id.imageView_profile).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                openDialog()
            }
        })

        // Exceptions thrown while the logout call is built are printed here; server responses are
        // handled in the callback.
        findViewById<AppCompatTextView>(R.id.textView_logout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                try {
                    logoutAPI()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })

        findViewById<ImageView>(R.id.imageView_change_password).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                openChangePasswordDialog()
            }
        })
    }

    /**
     * Shows a change-password dialog with a transparent window background and checks its fields
     * locally before any request is sent.
     */
    private fun openChangePasswordDialog() {
        try {
            val alertDialog = Dialog(activity!!)
            alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            val dialogView =
                LayoutInflater.from(activity).inflate(R.layout.dialog_change_password, null)
            alertDialog.setContentView(dialogView!!)

            dialogView.findViewById<AppCompatButton>(R.id.button_update_password)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        // A blank old or new password shows a toast and leaves the dialog open so
                        // the user can correct it.
                        if (dialogView.findViewById<AppCompatEditText>(R.id.editText_old_password).text.toString()
                                .trim().length == 0
                        ) {
                            Toast.makeText(
                                this@ProfileActivity.activity,
                                "Enter old password",
                                Toast.LENGTH_LONG
                            ).show()
                        } else if (dialogView.findViewById<AppCompatEditText>(R.id.editText_new_password).text.toString()
                                .trim().length == 0
                        ) {
                            Toast.makeText(
                                this@ProfileActivity.activity,
                                "Enter new password",
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            // The two fields are compared without trim, so a trailing space in
                            // only one of them counts as a mismatch.
                            if (dialogView.findViewById<AppCompatEditText>(R.id.editText_new_password).text.toString()
                                != dialogView.findViewById<AppCompatEditText>(R.id.editText_confirm_change_password).text.toString()
                            ) {
                                Toast.makeText(
                                    this@ProfileActivity.activity,
                                    "Password not matched",
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                // The dialog is closed before the request starts; the request
                                // reads the passwords from its view.
                                alertDialog.cancel()
                                changePassword(dialogView)
                            }
                        }
                    }
                })
            alertDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Storage permission is checked first because both image sources use the app folder on
     * external storage. Without the permission, this call only requests it with code 11 and shows
     * no chooser on this tap.
     */
    private fun openDialog() {
        hasStoragePermission =
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        val permission = arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                activity, permission,
                11
            )
        } else {
            // profileImageFile is profile.png inside the app-named folder. Every camera capture
            // writes to this one path and replaces the previous image.
            profileImageFile =
                File(
                    Environment.getExternalStorageDirectory(), "/" +
                            resources.getString(R.string.app_name) + "/profile.png"
                )
            // mkdirs creates the folder and any missing parents before the camera is asked to
            // write into it.
            val checkDir =
                File(Environment.getExternalStorageDirectory(), "/" + resources.getString(R.string.app_name))
            if (!checkDir.exists()) {
                checkDir.mkdirs()
                checkDir.mkdir()
            }
            // The item index maps to the source: 0 is the gallery and 1 is the camera.
            val options = arrayOf("Gallery", "Camera")
            val builder = AlertDialog.Builder(this@ProfileActivity)
            builder.setTitle("Choose Image Source")
            builder.setItems(options, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    when (which) {
                        0 -> {
                            val intent = Intent()
                            intent.type = "image/*"
                            intent.action = Intent.ACTION_GET_CONTENT
                            startActivityForResult(
                                Intent.createChooser(
                                    intent,
                                    "Select File"
                                ), GALLERY_CLICK
                            )
                        }
                        1 -> {
                            // Camera permission is checked only when the camera is chosen. Without
                            // it, the permission is requested with code 12 and the camera does not
                            // open on this tap.
                            hasCameraPermission =
                                ContextCompat.checkSelfPermission(
                                    activity,
                                    Manifest.permission.CAMERA
                                )
                            val permission = arrayOf<String>(Manifest.permission.CAMERA)
                            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(
                                    activity, permission,
                                    12
                                )
                            } else {
                                // Each capture overwrites profile.png, and the camera branch of
                                // onActivityResult reads it back through ImagefileUri.
                                ImagefileUri = Uri.fromFile(profileImageFile)
                                val cameraIntent = Intent("android.media.action.IMAGE_CAPTURE")
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, ImagefileUri)
                                startActivityForResult(cameraIntent, CAMERA_CLICK)
                            }
                        }
                    }
                }
            })
            builder.show()
        }
    }

    /**
     * Acts only on GALLERY_CLICK and CAMERA_CLICK results with RESULT_OK, so a cancelled pick
     * leaves realpath and the current image unchanged. Both branches resolve a file path for
     * upload, show a 100x100 center-cropped circular preview and, for a signed-in user, upload the
     * image at once. A new user's image waits in realpath until registration.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == GALLERY_CLICK) {
            if (resultCode == RESULT_OK) {
                // The cast requires the result Intent to carry a data Uri; if it is missing, this
                // line throws.
                val selectedImageUri = data?.data as Uri
                // The content Uri is resolved to a file path because the upload code builds its
                // RequestBody from a File.
                val path = ImageFilePath.getPath(applicationContext, selectedImageUri)
                Log.i("Image File Path", "" + path)
                realpath = path
                Glide.with(activity!!).asBitmap().load(selectedImageUri)
                    .apply(
                        RequestOptions().centerCrop().override(100, 100)
                    )
                    .listener(
                        object : RequestListener<Bitmap?> {
                            // Returning false lets Glide continue its normal failure handling for
                            // the target.
                            override fun onLoadFailed(
                                e: GlideException?, model: Any?,
                                target: Target<Bitmap?>?, isFirstResource: Boolean
                            ): Boolean {
                                Log.d("TestData", "")
                                return false
                            }

                            // Returning true tells Glide that the listener has handled the bitmap,
                            // so Glide does not set it on the ImageView; the circular drawable set
                            // here is what the user sees.
                            override fun onResourceReady(
                                resource: Bitmap?, model: Any?,
                                target: Target<Bitmap?>?, dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                val circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(
                                        resources,
                                        resource
                                    )
                                circularBitmapDrawable.isCircular = true
                                findViewById<ImageView>(R.id.imageView_profile).setImageDrawable(
                                    circularBitmapDrawable
                                )
                                return true
                            }
                        }).into(
                    findViewById<ImageView>(R.id.imageView_profile)
                )
                isImageSelected = true
                // A signed-in user's new image is uploaded right away through updateProfileImage.
                if (storeUserData.getUser(Utils.USER)!!.userId!!.isNotEmpty()) {
                    updateProfileImage()
                }
            }
        } else if (requestCode == CAMERA_CLICK) {
            if (resultCode == RESULT_OK) {
                // The capture Intent writes the image to the EXTRA_OUTPUT file and does not return
                // it in data, so the path comes from ImagefileUri.
                val path = ImageFilePath.getPath(applicationContext, ImagefileUri)
                if (ImagefileUri == null) {
                    Log.i("Image File Path", "null")
                }
                Log.i("Image File Path", "" + path)
                realpath = path
                Glide.with(activity!!).asBitmap().load(ImagefileUri)
                    .apply(
                        RequestOptions().centerCrop().override(100, 100)
                    )
                    .listener(
                        object : RequestListener<Bitmap?> {
                            override fun onLoadFailed(
                                e: GlideException?, model: Any?,
                                target: Target<Bitmap?>?, isFirstResource: Boolean
                            ): Boolean {
                                Log.d("TestData", "")
                                return false
                            }

                            override fun onResourceReady(
                                resource: Bitmap?, model: Any?,
                                target: Target<Bitmap?>?, dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                val circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(
                                        resources,
                                        resource
                                    )
                                circularBitmapDrawable.isCircular = true
                                findViewById<ImageView>(R.id.imageView_profile).setImageDrawable(
                                    circularBitmapDrawable
                                )
                                return true
                            }
                        }).into(
                    findViewById<ImageView>(R.id.imageView_profile)
                )
                isImageSelected = true
                // As in the gallery branch, only a signed-in user uploads at this point.
                if (storeUserData.getUser(Utils.USER)!!.userId!!.isNotEmpty()) {
                    updateProfileImage()
                }
            }
        }
    }

    /**
     * Registers a new account. Without an image it sends plain field values; with realpath set it
     * sends the same ten values as multipart parts, with the image as profile_image. On success
     * the returned user is saved and MainActivity replaces this screen.
     */
    private fun simpleRegisterCallApi() {
        try {
            // When offline, the method returns without a message and without showing the HUD.
            if (!NetworkUtil.isConnected(this!!.activity!!)) {
                return
            }
            kpProgressHUD!!.show()
            // The register fields in API order; a picked photo sends them as multipart with it.
            val field = { id: Int -> findViewById<AppCompatEditText>(id).text.toString() }
            // The index order must match the API parameters: 0 first name, 1 last name, 2 email, 3
            // password, 4 zip, 5 gender, 6 birth year, 7 Utils.getAndroidId, 8 Utils.DEVICE_TYPE,
            // 9 the stored device token.
            val v = arrayOf(
                field(R.id.editText_f_name), field(R.id.editText_l_name), field(R.id.editText_email),
                field(R.id.editText_password), field(R.id.editText_zip),
                findViewById<AppCompatSpinner>(R.id.spinner_gender).selectedItem.toString(),
                findViewById<AppCompatSpinner>(R.id.spinner_birth).selectedItem.toString(),
                Utils.getAndroidId(activity), Utils.DEVICE_TYPE, storeUserData.getString(Utils.DEVICE_TOKEN)
            )
            val callApi: Call<ResponseBody> = if (realpath.isEmpty()) {
                Utils.callApi().simpleRegisterNoImage(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9])
            } else {
                // Each text value becomes a multipart/form-data body, and the list keeps the same
                // index order as v.
                val p = v.map { RequestBody.create(MediaType.parse("multipart/form-data"), it) }
                val image = RequestBody.create(MediaType.parse("image/jpeg"), File(realpath))
                // The image part's file name is taken from the file at realpath.
                Utils.callApi().simpleRegister(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9],
                    MultipartBody.Part.createFormData("profile_image", File(realpath).name, image))
            }
            callApi.enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(
                    call: Call<ResponseBody?>,
                    response: Response<ResponseBody?>
                ) {
                    if (kpProgressHUD!!.isShowing) {
                        kpProgressHUD!!.dismiss()
                    }
                    try {
                        // A response with no body gives Gson null to parse, so userItem is null
                        // and reading it throws. That exception is caught below and printed, and
                        // no toast appears.
                        val jsonString = response.body()?.string()
                        Log.d("APIResponse", "Data : $jsonString")
                        val userItem =
                            Gson().fromJson<UserItem>(jsonString, UserItem::class.java)
                        Toast.makeText(this@ProfileActivity.activity, userItem.message, Toast.LENGTH_LONG).show()
                        // success is asserted non-null. The server message is shown for either
                        // outcome, and only success saves the user and opens MainActivity.
                        if (userItem.success!!) {
                            storeUserData.setUser(Utils.USER, userItem)
                            startActivity(
                                Intent(
                                    this@ProfileActivity.activity,
                                    MainActivity::class.java
                                )
                            )
                            finish()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    if (kpProgressHUD!!.isShowing) {
                        kpProgressHUD!!.dismiss()
                    }
                }
            })
        } catch (e: java.lang.Exception) {
            // Errors while building the request dismiss the HUD that was shown above.
            kpProgressHUD!!.dismiss()
            e.printStackTrace()
        }
    }

    /**
     * Sends the edited names, gender, birth year and zip for the stored userId. Unlike
     * registration and guest login, this method does not save the returned user; success only
     * shows the message and opens MainActivity.
     */
    private fun updateProfile() {
        try {
            if (!NetworkUtil.isConnected(this!!.activity!!)) {
                return
            }
            kpProgressHUD!!.show()
            val userId = storeUserData!!.getUser(Utils.USER)!!.userId
            val callApi: Call<ResponseBody> =
                Utils.callApi().updateProfile(
                    userId!!,
                    findViewById<AppCompatEditText>(R.id.editText_f_name).text.toString(),
                    findViewById<AppCompatEditText>(R.id.editText_l_name).text.toString(),
                    findViewById<AppCompatSpinner>(R.id.spinner_gender).selectedItem.toString(),
                    findViewById<AppCompatSpinner>(R.id.spinner_birth).selectedItem.toString(),
                    findViewById<AppCompatEditText>(R.id.editText_zip).text.toString()
                )
            callApi.enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(
                    call: Call<ResponseBody?>,
                    response: Response<ResponseBody?>
                ) {
                    if (kpProgressHUD!!.isShowing) {
                        kpProgressHUD!!.dismiss()
                    }
                    try {
                        val jsonString = response.body()?.string()
                        val userItem =
                            Gson().fromJson<UserItem>(jsonString, UserItem::class.java)
                        Toast.makeText(this@ProfileActivity.activity, userItem.message, Toast.LENGTH_LONG).show()
                        if (userItem.success!!) {
                            startActivity(
                                Intent(
                                    this@ProfileActivity.activity,
                                    MainActivity::class.java
                                )
                            )
                            finish()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    if (kpProgressHUD!!.isShowing) {
                        kpProgressHUD!!.dismiss()
                    }
                }
            })
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts a guest session keyed by Utils.getAndroidId. On success it saves the returned user
     * and opens MainActivity, as registration does.
     */
    private fun guestCallApi() {
        try {
            if (!NetworkUtil.isConnected(this!!.activity!!)) {
                return
            }
            kpProgressHUD!!.show()
            val callApi: Call<ResponseBody> =
                Utils.callApi().guestLogin(
                    Utils.LOGIN_TYPE, Utils.getAndroidId(activity),
                    Utils.DEVICE_TYPE
                )
            callApi.enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(
                    call: Call<ResponseBody?>,
                    response: Response<ResponseBody?>
                ) {
                    if (kpProgressHUD!!.isShowing) {
                        kpProgressHUD!!.dismiss()
                    }
                    try {
                        val jsonString = response.body()?.string()
                        val userItem =
                            Gson().fromJson<UserItem>(jsonString, UserItem::class.java)
                        Toast.makeText(this@ProfileActivity.activity, userItem.message, Toast.LENGTH_LONG).show()
                        if (userItem.success!!) {
                            storeUserData!!.setUser(Utils.USER, userItem)
                            startActivity(
                                Intent(
                                    this@ProfileActivity.activity,
                                    MainActivity::class.java
                                )
                            )
                            finish()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    if (kpProgressHUD!!.isShowing) {
                        kpProgressHUD!!.dismiss()
                    }
                }
            })
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fetches the stored user's profile. On success the fresh UserItem replaces the stored one and
     * setData fills the form from it; a failed or unparsable response leaves the form unchanged.
     */
    private fun getUserDetails() {
        try {
            if (!NetworkUtil.isConnected(this!!.activity!!)) {
                return
            }
            kpProgressHUD!!.show()
            val user = storeUserData!!.getUser(Utils.USER)
            val callApi: Call<ResponseBody> = Utils.callApi().getProfile(user!!.userId!!)
            callApi.enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(
                    call: Call<ResponseBody?>,
                    response: Response<ResponseBody?>
                ) {
                    if (kpProgressHUD!!.isShowing) {
                        kpProgressHUD!!.dismiss()
                    }
                    try {
                        val jsonString = response.body()?.string()
                        val userItem =
                            Gson().fromJson<UserItem>(jsonString, UserItem::class.java)
                        if (userItem.success!!) {
                            storeUserData.setUser(Utils.USER, userItem)
                            setData()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    if (kpProgressHUD!!.isShowing) {
                        kpProgressHUD!!.dismiss()
                    }
                }
            })
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Takes the old and new passwords from dialogView, the view that openChangePasswordDialog
     * passes in. The server's message field is shown for either outcome.
     */
    private fun changePassword(dialogView: View) {
        try {
            if (!NetworkUtil.isConnected(this!!.activity!!)) {
                return
            }
            kpProgressHUD!!.show()
            val user = storeUserData!!.getUser(Utils.USER)
            val callApi: Call<ResponseBody> =
                Utils.callApi().changePassword(
                    user!!.userId!!,
                    dialogView.findViewById<AppCompatEditText>(R.id.editText_old_password).text.toString(),
                    dialogView.findViewById<AppCompatEditText>(R.id.editText_new_password).text.toString()
                )
            callApi.enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(
                    call: Call<ResponseBody?>,
                    response: Response<ResponseBody?>
                ) {
                    if (kpProgressHUD!!.isShowing) {
                        kpProgressHUD!!.dismiss()
                    }
                    try {
                        val jsonString = response.body()?.string()
                        // If the success or message key is missing, JSONObject throws; the
                        // exception is caught and printed, and no toast appears.
                        val jsonObject =
                            org.json.JSONObject(jsonString)
                        val success = jsonObject.getBoolean("success")
                        if (success) {
                            Toast.makeText(this@ProfileActivity.activity, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(this@ProfileActivity.activity, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    if (kpProgressHUD!!.isShowing) {
                        kpProgressHUD!!.dismiss()
                    }
                }
            })
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Logs out the stored userId with its loginType. Local data is cleared only after the server
     * reports success; otherwise the server's message is shown and the user stays signed in.
     */
    private fun logoutAPI() {
        try {
            if (!NetworkUtil.isConnected(this!!.activity!!)) {
                return
            }
            kpProgressHUD!!.show()
            val userId = storeUserData!!.getUser(Utils.USER)!!.userId
            val loginType = storeUserData!!.getUser(Utils.USER)?.loginType
            // Both values are asserted non-null, so a stored user without a loginType throws here,
            // and the click handler's catch prints the exception.
            val callApi: Call<ResponseBody> = Utils.callApi().logout(userId!!, loginType!!)
            callApi.enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(
                    call: Call<ResponseBody?>,
                    response: Response<ResponseBody?>
                ) {
                    if (kpProgressHUD!!.isShowing) {
                        kpProgressHUD!!.dismiss()
                    }
                    try {
                        val jsonString = response.body()?.string()
                        val jsonObject =
                            org.json.JSONObject(jsonString)
                        if (jsonObject.getBoolean("success")) {
                            // The stored user, the session and all database rows are cleared
                            // before WelcomeActivity starts, so the next screen finds no user.
                            storeUserData.clearData(activity)
                            sessionData!!.destroySessaion()
                            database.deleteAll()
                            // NEW_TASK with CLEAR_TASK removes this activity and the rest of the
                            // task, so Back cannot return to the profile screen.
                            startActivity(
                                Intent(
                                    this@ProfileActivity.activity,
                                    WelcomeActivity::class.java
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            )
                        } else {
                            Toast.makeText(this@ProfileActivity.activity, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    if (kpProgressHUD!!.isShowing) {
                        kpProgressHUD!!.dismiss()
                    }
                }
            })
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Uploads the image at realpath for the stored userId as the profile_image part. It is called
     * only from onActivityResult for a signed-in user, and it shows the server's message for
     * either outcome.
     */
    private fun updateProfileImage() {
        try {
            if (!NetworkUtil.isConnected(this!!.activity!!)) {
                return
            }
            kpProgressHUD!!.show()
            val userId = storeUserData!!.getUser(Utils.USER)?.userId
            // userId is read with ?. here, but the caller runs this method only when the stored
            // userId is non-empty.
            val requestBodyUserId: RequestBody =
                RequestBody.create(MediaType.parse("multipart/form-data"), userId)
            val requestFileProfileImage: RequestBody =
                RequestBody.create(
                    MediaType.parse("image/jpeg"),
                    File(realpath)
                )
            val multipartBodyProfileImage: MultipartBody.Part =
                MultipartBody.Part.createFormData(
                    "profile_image",
                    File(realpath).name,
                    requestFileProfileImage
                )
            val callApi: Call<ResponseBody> =
                Utils.callApi().updateProfileImage(requestBodyUserId, multipartBodyProfileImage)
            callApi.enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(
                    call: Call<ResponseBody?>,
                    response: Response<ResponseBody?>
                ) {
                    if (kpProgressHUD!!.isShowing) {
                        kpProgressHUD!!.dismiss()
                    }
                    try {
                        val jsonString = response.body()?.string()
                        val jsonObject =
                            org.json.JSONObject(jsonString)
                        val success = jsonObject.getBoolean("success")
                        if (success) {
                            Toast.makeText(this@ProfileActivity.activity, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(this@ProfileActivity.activity, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    if (kpProgressHUD!!.isShowing) {
                        kpProgressHUD!!.dismiss()
                    }
                }
            })
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills the form from the stored user. Guests get only the default avatar. Other users get
     * their names, zip, spinner selections through setSpinner and, when profileImage is non-empty,
     * a circular 100x100 image loaded from that value.
     */
    private fun setData() {
        try {
            val userData = storeUserData.getUser(Utils.USER)
            if (userData!!.loginType == "Guest") {
                findViewById<ImageView>(R.id.imageView_profile).setImageResource(R.drawable.icon_avatar)
            } else {
                findViewById<AppCompatEditText>(R.id.editText_f_name).setText(userData.firstName)
                findViewById<AppCompatEditText>(R.id.editText_l_name).setText(userData.lastName)
                findViewById<AppCompatEditText>(R.id.editText_zip).setText(userData.zipCode)
                // Runs again here so the spinners show the gender and birth year of the freshly
                // stored user.
                setSpinner()
                // profileImage is asserted non-null; an empty value falls back to the default
                // avatar.
                if (userData!!.profileImage!!.isNotEmpty()) {
                    Glide.with(activity!!).asBitmap().load(userData.profileImage!!)
                        .apply(
                            RequestOptions().centerCrop()
                                .override(100, 100)
                        )
                        .listener(
                            object : RequestListener<Bitmap?> {
                                override fun onLoadFailed(
                                    e: GlideException?, model: Any?,
                                    target: Target<Bitmap?>?, isFirstResource: Boolean
                                ): Boolean {
                                    Log.d("TestData", "")
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Bitmap?, model: Any?,
                                    target: Target<Bitmap?>?, dataSource: DataSource?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    // A null bitmap shows the avatar instead. Returning true in
                                    // both cases keeps Glide from setting the image itself.
                                    if (resource != null) {
                                        val circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(
                                                resources,
                                                resource
                                            )
                                        circularBitmapDrawable.isCircular = true
                                        findViewById<ImageView>(R.id.imageView_profile).setImageDrawable(
                                            circularBitmapDrawable
                                        )
                                    } else {
                                        findViewById<ImageView>(R.id.imageView_profile).setImageResource(
                                            R.drawable.icon_avatar
                                        )
                                    }
                                    return true
                                }
                            }).into(
                        findViewById<ImageView>(R.id.imageView_profile)
                    )
                } else {
                    findViewById<ImageView>(R.id.imageView_profile).setImageResource(R.drawable.icon_avatar)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
