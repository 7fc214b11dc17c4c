/*
 * Runs the app's main screen: a navigation drawer around one fragment container, plus startup work
 * that pulls server data into local storage. onCreate registers a profile receiver, shows the
 * cached user in the drawer header, fills the fragment adapter and shows its first page. It then
 * starts consent handling, the permission and battery prompts, and three network fetches; their
 * callbacks write to the session store or the SQLite tables and broadcast update actions. The
 * reminder sync deletes and rewrites the tables, then schedules one alarm per enabled weekday.
 * onResume builds a new billing processor each time, which purchases, onActivityResult and
 * onDestroy then use.
 */
package cm.medicine.reminder.views.activities

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import cm.medicine.reminder.R
import cm.medicine.reminder.models.MedicineReminderItem
import cm.medicine.reminder.models.UserItem
import cm.medicine.reminder.models.sqlite.Medicines
import cm.medicine.reminder.models.sqlite.Reminder
import cm.medicine.reminder.supports.BatteryOptimizationUtil
import cm.medicine.reminder.supports.NetworkUtil
import cm.medicine.reminder.supports.NotificationHelper
import cm.medicine.reminder.supports.StoreUserData
import cm.medicine.reminder.supports.Utils
import cm.medicine.reminder.supports.Utils.Companion.ACTION_SET_USER
import cm.medicine.reminder.supports.Utils.Companion.ACTION_UPDATE_DATABASE
import cm.medicine.reminder.supports.Utils.Companion.ACTION_UPDATE_WATER_TAKEN
import cm.medicine.reminder.supports.Utils.Companion.Logger
import cm.medicine.reminder.supports.Utils.Companion.THEME_COLOR
import cm.medicine.reminder.supports.Utils.Companion.USER
import cm.medicine.reminder.supports.Utils.Companion.getDate
import cm.medicine.reminder.supports.Utils.Companion.getLisense
import cm.medicine.reminder.supports.Utils.Companion.getProdutId
import cm.medicine.reminder.supports.Utils.Companion.getSession
import cm.medicine.reminder.supports.adapter.FragmentAdapter
import cm.medicine.reminder.supports.data.DatabaseHandler
import cm.medicine.reminder.supports.data.SessionData
import cm.medicine.reminder.supports.service.AlarmReceiver
import cm.medicine.reminder.views.fragments.home.AddMedicationFragment
import cm.medicine.reminder.views.fragments.home.AllMedicineReminderFragment
import cm.medicine.reminder.views.fragments.home.MedicineEditFramgent
import cm.medicine.reminder.views.fragments.home.ProfileFragment
import cm.medicine.reminder.views.fragments.menu.AboutFragment
import cm.medicine.reminder.views.fragments.menu.ContactUsFragment
import cm.medicine.reminder.views.fragments.menu.HomeFragment
import cm.medicine.reminder.views.fragments.menu.RingtoneFragment
import cm.medicine.reminder.views.fragments.menu.SettingFragment

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.gson.Gson

import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList
import java.util.Calendar

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The activity also receives the billing callbacks: a completed purchase marks the session premium
 * and recreates the screen, and a billing error marks it non-premium.
 */
class MainActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {

    var title: String = ""
    var mSelectedDay: String = ""
    /**
     * Holds the eight pages registered in setFragment, in that order; displayView indexes into it
     * by position, so index 0 is the home page.
     */
    val adapter = FragmentAdapter(supportFragmentManager, true)
    /**
     * Begun when the activity object is built and committed once by setFragment for the first
     * page; changeFragment and displayView each open their own transaction instead of reusing this
     * one.
     */
    var transaction: FragmentTransaction? =
            supportFragmentManager.beginTransaction()
    /**
     * Built on first access, which is its registration in setFragment, so the adapter's home page
     * is this single instance.
     */
    val home: HomeFragment by lazy {
        HomeFragment()
    }
    /**
     * Position last passed to displayView; starts at 0, the home page.
     */
    var lastPosition: Int = 0
    lateinit var drawerLayout: DrawerLayout

    /**
     * Set by the first back press on an empty back stack and cleared 2000 ms later by a delayed
     * runnable; a second press inside that window finishes the task.
     */
    var doubleBackToExitPressedOnce = false

    lateinit var storeUserData : StoreUserData
    lateinit var billingProcessor: BillingProcessor
    lateinit var databaseHandler: DatabaseHandler
    lateinit var sessionData: SessionData
    /**
     * Both keys are read once when the activity object is built; lisenseKey goes to every new
     * BillingProcessor and productKey to each purchase call.
     */
    val lisenseKey = getLisense()
    val productKey = getProdutId()
    /**
     * Holds the latest buy-pro dialog so that its buy button can dismiss it after starting the
     * purchase.
     */
    var dialog: AlertDialog? = null
    /**
     * Assigned in showGDPRDialog before load is called; the form's own listener reads it to show
     * the form once it has loaded.
     */
    lateinit var form: ConsentForm
    /**
     * Replaced on every loadInterstitial call; showAdmobInterstitial checks isInitialized because
     * the consent path may never reach a load.
     */
    lateinit var interstitial: InterstitialAd
    /**
     * Set to this in onCreate before any helper that passes it as a context, including the network
     * callbacks and alarm scheduling.
     */
    lateinit var activity: Activity

    /**
     * Order matters here. The theme is applied before setContentView inflates the layout. The user
     * store, database and session are built before setUser and the fetches read them, and the
     * drawer layout is looked up before the profile click listeners close it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setTheme(this)
        storeUserData = StoreUserData(this)
        databaseHandler = DatabaseHandler(this)
        sessionData = SessionData(this)
        sessionData.setNotificationActivityOpened(false)
        activity = this
        setContentView(R.layout.main)

        // The receiver listens only for ACTION_SET_USER and refetches the profile; onDestroy
        // unregisters it.
        val filter = IntentFilter()
        filter.addAction(ACTION_SET_USER)
        registerReceiver(broadcastReceiver, filter)
        MobileAds.initialize(this, getString(R.string.admob_app_id))
        // Kept for the profile click listeners in setUser; the other drawer methods look the
        // layout up again on each call.
        drawerLayout = findViewById(cm.medicine.reminder.alarm.R.id.drawer_layout)
        // Saves today's date in the session; getWaterTaken later sends getTodayDate to the server,
        // so this must run before that call.
        getSession(activity).saveTodayDate(Utils.getDate(Calendar.getInstance().time))

        // getUserDetails is asynchronous, so setUser first shows the cached user and runs again
        // when the profile response arrives.
        getUserDetails()
        setUser()
        updateIconTheme()
        setOnClickListener()
        setFragment()

        // GDPRInit asks for a consent update in the background, while initAdmob decides at once
        // from the stored consent value; both paths can reach loadInterstitial.
        GDPRInit()
        initAdmob()
        // Does nothing below API 23; otherwise it leads to the permission request or directly to
        // the battery prompts.
        checkPermission()
        getWaterTaken()
        getMedicineReminderList()
    }

    /**
     * Handles request code 99 from checkPermission. Each result is logged, and the flow continues
     * to showPermissions only when no entry was denied; one denial ends it here. Example:
     * WAKE_LOCK granted and VIBRATE denied sets killApp, so no battery dialog follows.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            99 -> {
                var killApp = false
                for (i in permissions.indices) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("Permissions", "Permission Granted: " + permissions[i])
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Log.d("Permissions", "Permission Denied: " + permissions[i])
                        killApp = true
                    }
                }

                if(!killApp) showPermissions()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Collects the three permissions not yet granted. If none are missing it goes straight to
     * showPermissions; otherwise it requests them under code 99, and onRequestPermissionsResult
     * carries on from there.
     */
    private fun checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var batteryOptimizationPermission: Int = ContextCompat.checkSelfPermission(activity, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            var wakeLockPermission: Int = ContextCompat.checkSelfPermission(activity, Manifest.permission.WAKE_LOCK)
            var vibratePermission: Int = ContextCompat.checkSelfPermission(activity, Manifest.permission.VIBRATE)

            val permissions = ArrayList<String>()
            if (batteryOptimizationPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            }

            if (wakeLockPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WAKE_LOCK)
            }

            if (vibratePermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.VIBRATE)
            }

            if (!permissions.isEmpty()) {
                ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), 99)
            } else {
                showPermissions()
            }
        }
    }

    /**
     * When auto-run has not been recorded and the device offers the battery-optimization dialog,
     * that dialog is shown, and both of its buttons lead to igonreBatteryOptimization. In every
     * other case the system exemption request is made directly.
     */
    private fun showPermissions() {
        if(!sessionData.isAllowedAutoRun()) {
            if(BatteryOptimizationUtil.isBatteryOptimizationAvailable(this)) {
                showAllowedAutoRunDialog()
            }else {
                igonreBatteryOptimization()
            }
        }else {
            igonreBatteryOptimization()
        }
    }

    /**
     * Opens the system prompt to exempt this package only on API 23 and above, and only while
     * PowerManager reports the package is not already exempt. An exception from starting the
     * settings intent is printed and swallowed.
     */
    private fun igonreBatteryOptimization() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val intent = Intent()
                val packageName = packageName
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    intent.data = Uri.parse("package:$packageName")
                    startActivity(intent)
                }
            }
        }catch (e:Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills the drawer header from the stored user. For a Guest login an empty first name falls
     * back to the guest label; other logins show the first name as stored. In both branches a
     * non-empty profile image URL is loaded by Glide as a 100x100 centre-cropped bitmap and drawn
     * circular; otherwise the white avatar is shown. A null firstName or profileImage makes the
     * length check throw, and the catch prints it before the click listeners below are attached.
     */
    private fun setUser() {
        try {
            if (storeUserData.getUser(USER).loginType.equals("Guest")) {
                if (storeUserData.getUser(USER).firstName?.length!! > 0) {
                    findViewById<TextView>(R.id.textView_userName).text =
                            storeUserData.getUser(USER).firstName
                } else {
                    findViewById<TextView>(R.id.textView_userName).text = getString(R.string.label_guest)
                }

                if (storeUserData.getUser(USER).profileImage?.length!! > 0) {
                    Glide.with(activity)
                            .asBitmap()
                            .load(storeUserData.getUser(USER).profileImage)
                            .apply(RequestOptions()
                                    .centerCrop()
                                    .override(100, 100))
                            .listener(object : RequestListener<Bitmap> {
                                // Returning false lets Glide go on with its own failure handling
                                // for the target.
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                                    Log.d("TestData", "")
                                    return false
                                }

                                // Returning true tells Glide the resource was handled here, so the
                                // circular drawable set below stays in place instead of the plain
                                // bitmap that into() would set.
                                override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                    if (resource != null) {

                                        val roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, resource)
                                        roundedBitmapDrawable.isCircular = true
                                        findViewById<ImageView>(R.id.imageView_userPhoto).setImageDrawable(roundedBitmapDrawable)
                                    } else {
                                        findViewById<ImageView>(R.id.imageView_userPhoto).setImageResource(R.drawable.icon_avatar_white)
                                    }
                                    return true
                                }
                            })
                            .into(findViewById(R.id.imageView_userPhoto))
                } else {
                    findViewById<ImageView>(R.id.imageView_userPhoto).setImageResource(R.drawable.icon_avatar_white)
                }
            } else {
                findViewById<TextView>(R.id.textView_userName).text = storeUserData.getUser(USER).firstName
                if (storeUserData.getUser(USER).profileImage?.length!! > 0) {
                    Glide.with(activity)
                            .asBitmap()
                            .load(storeUserData.getUser(USER).profileImage)
                            .apply(RequestOptions()
                                    .centerCrop()
                                    .override(100, 100))
                            .listener(object : RequestListener<Bitmap> {
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                                    Log.d("TestData", "")
                                    return false
                                }

                                override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                    if (resource != null) {

                                        val roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, resource)
                                        roundedBitmapDrawable.isCircular = true
                                        findViewById<ImageView>(R.id.imageView_userPhoto).setImageDrawable(roundedBitmapDrawable)
                                    } else {
                                        findViewById<ImageView>(R.id.imageView_userPhoto).setImageResource(R.drawable.icon_avatar_white)
                                    }
                                    return true
                                }
                            })
                            .into(findViewById(R.id.imageView_userPhoto))
                } else {
                    findViewById<ImageView>(R.id.imageView_userPhoto).setImageResource(R.drawable.icon_avatar_white)
                }
            }
            // The photo and the name both close the drawer and open the profile page.
            // changeFragment tags every non-home page Profile, so this check tests whatever
            // fragment is found under that tag.
            findViewById<ImageView>(R.id.imageView_userPhoto).setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    drawerLayout.closeDrawer(GravityCompat.START)
                    val fragment = supportFragmentManager.findFragmentByTag("Profile")
                    if (fragment == null || fragment !is ProfileFragment) {
                        changeFragment(ProfileFragment())
                    }
                }

            })

            findViewById<TextView>(R.id.textView_userName).setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    drawerLayout.closeDrawer(GravityCompat.START)
                    val fragment = supportFragmentManager.findFragmentByTag("Profile")
                    if (fragment == null || fragment !is ProfileFragment) {
                        changeFragment(ProfileFragment())
                    }
                }
            })
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * On ACTION_SET_USER it refetches the profile; the response then calls setUser to redraw the
     * header.
     */
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(p0: Context?, p1: Intent?) {
            if (p1 != null && p1.action == ACTION_SET_USER) {
                getUserDetails()
            }
        }
    }

    /**
     * If the helper returns null, nothing is shown and the battery step is skipped. Accepting
     * records auto-run in the session, so showPermissions skips this dialog later. Cancelling
     * records nothing, so the dialog appears again the next time the permission flow runs.
     */
    private fun showAllowedAutoRunDialog(){
        BatteryOptimizationUtil.getBatteryOptimizationDialog(this,
                object : BatteryOptimizationUtil.OnBatteryOptimizationAccepted {
                    override fun onBatteryOptimizationAccepted() {
                        sessionData.setAllowedAutoRun()
                        igonreBatteryOptimization()
                    }
                },
                object : BatteryOptimizationUtil.OnBatteryOptimizationCanceled {
                    override fun onBatteryOptimizationCanceled() {
                        igonreBatteryOptimization()
                    }
                })?.show()
    }

    /**
     * initView runs on every resume, so the billing processor and the premium label are refreshed
     * each time the screen comes back.
     */
    override fun onResume() {
        super.onResume()
        initView()
    }

    /**
     * An open drawer is closed first. When the back stack has entries, the default handler pops
     * the last added page. With an empty stack, the first press shows a toast and opens a 2000 ms
     * window; a second press inside it calls finishAffinity on API 16 and above and does nothing
     * below that.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            if (supportFragmentManager.backStackEntryCount == 0) {
                if (doubleBackToExitPressedOnce) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        finishAffinity()
                    }
                } else {
                    doubleBackToExitPressedOnce = true
                    Toast.makeText(this, getString(R.string.text_message_double_klik), Toast.LENGTH_SHORT).show()

                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            doubleBackToExitPressedOnce = false
                        }
                    }, 2000)
                }
            } else {
                super.onBackPressed()
            }
        }


    }

    /**
     * Releases the billing processor from the latest initView and unregisters the receiver from
     * onCreate before the framework teardown.
     */
    override fun onDestroy() {
        billingProcessor.release()
        unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }

    /**
     * Stores premium, then recreates the activity so that the next initView hides the buy entry.
     */
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        getSession(baseContext).savePremium(true)
        recreate()
    }

    override fun onPurchaseHistoryRestored() {
    }

    /**
     * Any billing error, including a cancelled or failed purchase, stores premium as false in the
     * session.
     */
    override fun onBillingError(errorCode: Int, error: Throwable?) {
        getSession(baseContext).savePremium(false)
        Log.e("PurchaseTAG", "errorCode: $errorCode")
        Log.e("PurchaseTAG", "error: ${error?.message}")
    }

    override fun onBillingInitialized() {
    }

    /**
     * The billing processor sees the result first; the default handling runs only when the
     * processor does not claim the request.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Called from initView, so a new processor is assigned on every resume; onDestroy releases
     * whichever one is current.
     */
    private fun initBillingProcessor() {
        billingProcessor = BillingProcessor(this, lisenseKey, this)
    }

    /**
     * Shows the buy entry only for non-premium sessions. When the session's from-setting flag is
     * set, the settings page is pushed and the flag is cleared, so it opens once for each time the
     * flag is set.
     */
    private fun initView() {
        initBillingProcessor()
        var buy_pro_version = findViewById<TextView>(R.id.buy_pro_version)
        val isPremium = getSession(baseContext).isPremium()
        if(isPremium) {
            buy_pro_version.visibility = View.GONE
        }else if(!isPremium){
            buy_pro_version.visibility = View.VISIBLE
        }
        if(getSession(baseContext).isFromSetting()){
            changeFragment(SettingFragment())
            getSession(baseContext).saveFromSetting(false)
        }
    }

    /**
     * Inside the EEA, or when the region is unknown, the consent form is shown until a consent
     * value has been stored, and after that interstitials load directly. Outside it, consent is
     * stored as true and an ad loads at once. Any exception, including MalformedURLException from
     * showGDPRDialog, is printed.
     */
    private fun initAdmob() {
        try {
            val consentInformation = ConsentInformation.getInstance(this)
            val isEeaOrUnknown = consentInformation.isRequestLocationInEeaOrUnknown

            Log.e("EEAorUnknown", "" + isEeaOrUnknown)
            if (isEeaOrUnknown) {
                if (!sessionData.getConsentValue()) {
                    showGDPRDialog()
                } else {
                    loadInterstitial()
                }
            } else {
                sessionData.setConsentValue(true)
                loadInterstitial()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Asks the consent SDK for the current status for the publisher id kept in resources. The
     * status received is written back to ConsentInformation. A failed update does nothing, which
     * leaves initAdmob's decision in place.
     */
    fun GDPRInit() {
        val consentInformation = ConsentInformation.getInstance(this)
        val publisherId = arrayOf(getString(R.string.pub_id))
        consentInformation.requestConsentInfoUpdate(publisherId, object : ConsentInfoUpdateListener {
            override fun onFailedToUpdateConsentInfo(errorDescription: String?) {
            }

            override fun onConsentInfoUpdated(consentStatus: ConsentStatus?) {
                // An unknown status is no consent yet: the form from initAdmob asks for it.
                if (consentStatus != ConsentStatus.UNKNOWN) {
                    sessionData.setConsentValue(true)
                    loadInterstitial()
                }
                val consentInformation = ConsentInformation.getInstance(activity)
                consentInformation.consentStatus = consentStatus
            }
        })
    }

    /**
     * Builds a form offering personalized, non-personalized and ad-free choices and loads it; the
     * listener shows it once loading finishes. Choosing ad-free opens the pro dialog and stores no
     * consent, so initAdmob shows the form again on a later launch. Any other choice stores
     * consent, loads an ad and saves the status. A load error whose text contains not in EEA is
     * treated as consent given. A null ad-free flag or a null error text throws
     * NullPointerException from the listener.
     */
    @Throws(MalformedURLException::class)
    fun showGDPRDialog() {
        val privacyUrl = URL("https://policy.example/privacy/")

        form = ConsentForm.Builder(this, privacyUrl)
                .withListener(object : ConsentFormListener() {
                    override fun onConsentFormLoaded() {
                        Log.e("reason", "ready to display")
                        // Shows the form only if it is not already on screen.
                        if (!form.isShowing) {
                            form.show()
                        }
                    }

                    override fun onConsentFormOpened() {

                    }

                    override fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {
                        if (userPrefersAdFree == null) {
                            throw NullPointerException()
                        } else if (userPrefersAdFree) {
                            showDialogProVersion()
                        } else {
                            sessionData.setConsentValue(true)
                            loadInterstitial()
                            val consentInformation = ConsentInformation.getInstance(activity)
                            consentInformation.consentStatus = consentStatus
                        }

                    }

                    override fun onConsentFormError(errorDescription: String?) {
                        Log.e("reason", "" + errorDescription)
                        if (errorDescription == null) {
                            throw NullPointerException()
                        } else if (errorDescription.contains("not in EEA")) {
                            sessionData.setConsentValue(true)
                            loadInterstitial()
                        }

                    }
                }).withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build()

        form.load()
    }

    /**
     * Creates a new ad on every call, with an empty listener, and starts loading; it appears only
     * when showAdmobInterstitial is called later.
     */
    private fun loadInterstitial(){
        try {
            interstitial = InterstitialAd(this)
            interstitial.adUnitId = getString(R.string.admob_interstital_id)
            interstitial.adListener = object : AdListener() {}
            interstitial.loadAd(AdRequest.Builder().build())
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Shows the ad only after loadInterstitial has run and the ad has finished loading; otherwise
     * it logs and does nothing.
     */
    fun showAdmobInterstitial(){
        if (::interstitial.isInitialized && interstitial.isLoaded) {
            interstitial.show()
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.")
        }
    }



    /**
     * Picks the white drawer icons when the stored theme colour equals colorPrimary_dark, and the
     * default icons for any other stored value.
     */
    private fun updateIconTheme() {
        try {
            if (storeUserData.getInt(THEME_COLOR) == R.color.colorPrimary_dark) {
                findViewById<TextView>(R.id.setting).setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_settings_white, 0, 0, 0
                )

                findViewById<TextView>(R.id.contact_us).setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_contact_white, 0, 0, 0
                )

                findViewById<TextView>(R.id.about).setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_information_white, 0, 0, 0
                )
            } else {

                findViewById<TextView>(R.id.setting).setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_settings, 0, 0, 0
                )

                findViewById<TextView>(R.id.contact_us).setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_contact, 0, 0, 0
                )

                findViewById<TextView>(R.id.about).setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_information, 0, 0, 0
                )
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Every drawer entry except buy-pro pushes a new fragment instance through changeFragment and
     * then closes the drawer; buy-pro opens the purchase dialog and leaves the drawer open.
     */
    private fun setOnClickListener() {

        findViewById<TextView>(R.id.ringtone).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                changeFragment(RingtoneFragment())
                closeDrawe()
            }

        })

        findViewById<TextView>(R.id.buy_pro_version).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                showDialogProVersion()
            }

        })

        findViewById<TextView>(R.id.setting).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                changeFragment(SettingFragment())

                closeDrawe()
            }

        })

        findViewById<TextView>(R.id.contact_us).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                changeFragment(ContactUsFragment())
                closeDrawe()
            }

        })

        findViewById<TextView>(R.id.about).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                changeFragment(AboutFragment())
                closeDrawe()
            }

        })
    }

    /**
     * Registers eight pages in a fixed order, so displayView positions run from 0 for Home to 7
     * for All Medication. Only page 0 is put on screen here, through the transaction created with
     * the activity; the other pages wait for displayView.
     */
    private fun setFragment() {
        val aboutFragment = AboutFragment()
        val ringtoneFragment = RingtoneFragment()
        val contactUsFragment = ContactUsFragment()
        val settingFragment = SettingFragment()
        val addMedicationFragment = AddMedicationFragment()
        val medicineEditFramgent = MedicineEditFramgent()
        val allMedicineReminderFragment = AllMedicineReminderFragment()

        adapter.addFragment(home, "Home")
        adapter.addFragment(ringtoneFragment, "Ringtone")
        adapter.addFragment(contactUsFragment, "Contact Us")
        adapter.addFragment(settingFragment, "Settings")
        adapter.addFragment(aboutFragment, "About")
        adapter.addFragment(addMedicationFragment, "Add Medication")
        adapter.addFragment(medicineEditFramgent, "Edit Medication")
        adapter.addFragment(allMedicineReminderFragment, "All Medication")
        transaction?.add((findViewById<FrameLayout>(R.id.container_main)).id, adapter.getItem(0))?.commit()
    }

    fun openDrawer() {
        findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
    }

    /**
     * Called by the drawer click handlers after they change the page, and usable by fragments
     * through the activity.
     */
    fun closeDrawe() {
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
    }

    /**
     * Inflates the buy-pro layout into a themed dialog and keeps it in dialog. Tapping buy starts
     * the purchase of productKey through the current billing processor and dismisses the dialog.
     * The result comes back through onActivityResult and then onProductPurchased or
     * onBillingError.
     */
    fun showDialogProVersion() {

        val builder = AlertDialog.Builder(ContextThemeWrapper(this, R.style.myDialog))
        val inflater = layoutInflater
        val dialogBuilder = inflater.inflate(R.layout.item_dialog_buy_pro_version, null)

        builder.setView(dialogBuilder)

        val btnBuy = dialogBuilder.findViewById<Button>(R.id.buy_now)

        dialog = builder.create()


        btnBuy.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                billingProcessor.purchase(this@MainActivity, productKey)
                if (dialog != null) {
                    dialog!!.dismiss()
                }
            }
        })
        if (dialog != null) {
            dialog!!.show()
        }
    }

    /**
     * A HomeFragment replaces the container content with no back-stack entry. Any other fragment
     * is added on top under the tag Profile and pushed on the back stack under its class name, so
     * back removes it and shows what was underneath. Example: opening Settings and then About
     * stacks two entries, and two back presses return to the page below them.
     */
    fun changeFragment(fragment: Fragment) {

        try {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            if (fragment is HomeFragment) {
                fragmentTransaction?.replace(findViewById<FrameLayout>(R.id.container_main).id, fragment)?.commit()
            } else {
                fragmentTransaction?.add(findViewById<FrameLayout>(R.id.container_main).id, fragment, "Profile")?.addToBackStack(fragment::class.java.name)?.commit()
            }
        }catch (e:Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Replaces the container with the adapter page at posisi, adds no back-stack entry, and
     * records the position; posisi must be within 0 to 7 as registered in setFragment.
     */
    fun displayView(posisi: Int) {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction?.replace(findViewById<FrameLayout>(R.id.container_main).id, adapter.getItem(posisi))?.commit()
        lastPosition = posisi
    }

    /**
     * Does nothing when offline. A missing user id throws inside the try and is printed, so no
     * request is made. The body is parsed with Gson, and a response marked successful is handed to
     * updateReminderDB inside the callback; network failures are ignored.
     */
    private fun getMedicineReminderList() {
        try {
            if (!NetworkUtil.isConnected(activity)) return
            val userId = storeUserData.getUser(USER).userId
            if (userId == null) throw NullPointerException()
            Utils.callApi().getUserReminderMedicine(userId, "", "").enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    try {
                        val r = response.body()?.string()
                        Log.d("APIResponse", "" + r)
                        val data = Gson().fromJson(r, MedicineReminderItem::class.java)
                        if (data != null && data.isSuccess()) {

                            updateReminderDB(data?.data)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rewrites the local reminder and medicine tables from the server list, and a null or empty
     * list leaves the tables and alarms untouched. Each server item gives one Reminder row per
     * time entry and one Medicines row. A time entry with an empty status is stored as every day,
     * and its dates are joined with commas. Example: dates [a, b, c] become a,b,c, and null dates
     * store an empty string.
     */
    private fun updateReminderDB(dataArr: List<MedicineReminderItem.DataBean>?) {
        try {
            if (dataArr == null || dataArr?.size == 0) return
            // The alarms to cancel are those of the stored reminders, before the server's list
            // replaces them.
            cancelAllReminder()
            databaseHandler.deleteAll()
            //update medicine reminder database
            for (j in dataArr!!.indices) {

                val data = dataArr[j]
                for (a in 0 until dataArr[j].time.size) {
                    var isEveryDay = dataArr[j].time[a].status.isEmpty()

                    val sbDate = StringBuilder()
                    sbDate.append("")
                    if (dataArr[j].time[a].dates != null) {
                        for (b in 0 until dataArr[j].time[a].dates.size) {
                            if (b > 0) sbDate.append(",")
                            sbDate.append(dataArr[j].time[a].dates.get(b))
                        }
                    }

                    // The weekday fields are parsed with toInt, so each must hold a numeric
                    // string. Each row carries the parent reminder_id together with its own
                    // time_id.
                    databaseHandler.saveReminder(Reminder(dataArr[j].reminder_id, dataArr[j].time[a].time,
                            data.monday.toInt(), data.tuesday.toInt(), data.wednesday.toInt(), data.thursday.toInt(), data.friday.toInt(), data.saturday.toInt(), data.sunday.toInt(),
                            if (isEveryDay) 1 else 0, dataArr[j].time[a].time_id, sbDate.toString()))
                }

                // Only the literal strings Capsual, Pills and Liquid set a flag; any other type
                // text leaves all three flags at 0.
                var isCapsule = 0
                var isPills = 0
                var isLiquid = 0
                when (dataArr[j].type) {
                    "Capsual" -> {
                        isCapsule = 1
                    }
                    "Pills" -> {
                        isPills = 1
                    }
                    "Liquid" -> {
                        isLiquid = 1
                    }
                }

                // dosage and notify_me_when are parsed with toInt. A non-numeric value throws, and
                // the catch ends the loop after the tables have already been cleared.
                databaseHandler.saveMedicine(Medicines(dataArr[j].reminder_id, dataArr[j].medicine_id, dataArr[j].medicine_name, dataArr[j].when_medicine,
                        dataArr[j].inventory, dataArr[j].note, isCapsule, isPills, isLiquid,
                        dataArr[j].unit, dataArr[j].dosage.toInt(), dataArr[j].notify_me_when.toInt(), dataArr[j].user_medicine_id))
            }

            // When the stored today differs from the current date, reminder statuses are reset and
            // today moves to the current date, so the reset happens at most once per day.
            if (getSession(activity).getToday() != getDate(Calendar.getInstance().time)) {
                databaseHandler.updateStatusReminder()
                getSession(activity).clearToday()
                getSession(activity).saveToday(getDate(Calendar.getInstance().time))
            }

            // Tells listening screens that the tables changed; it is sent before the alarms are
            // scheduled again.
            val intent = Intent()
            intent.action = ACTION_UPDATE_DATABASE
            sendBroadcast(intent)

            // Schedules alarms from the rows just written, matching the cancellation done before
            // the delete.
            setMedicineReminder()


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * For each active reminder, rebuilds the request code NotificationHelper uses from hour,
     * minute, weekday and reminder id, with weekdays numbered 1 for Monday to 7 for Sunday, and
     * cancels that alarm. Only days stored as 1 are cancelled, the same rule setAlarm uses.
     * Example: 08:30 on Monday and Friday cancels the codes for (8, 30, 1) and (8, 30, 5). A time
     * without a colon-separated hour and minute throws, and the catch skips the remaining
     * reminders.
     */
    private fun cancelAllReminder(){
        try {
            for (reminder in databaseHandler.allActiveReminder) {
                val startTimes = reminder.reminder.split(":")
                val hourOfDay = Integer.parseInt(startTimes[0])
                val minute = Integer.parseInt(startTimes[1])
                val days = listOf(reminder.monday, reminder.tuesday, reminder.wednesday, reminder.thursday,
                        reminder.friday, reminder.saturday, reminder.sunday)
                for (day in 1..7) {
                    if (days[day - 1] != 1) continue
                    var idRequest = NotificationHelper().requestCode(hourOfDay, minute, day, reminder.id_reminder)

                    cancelReminder(activity, AlarmReceiver::class.java, idRequest)
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Disables the receiver component for the app, then cancels the alarm whose PendingIntent
     * matches this class, the code as the action text and the same request code. An intent built
     * differently from the one used at scheduling would match nothing, and the cancel would have
     * no effect.
     */
    fun cancelReminder(context: Context, cls: Class<*>, code: Int) {
        // Disable a receiver

        Logger("DATESETALARM", "oke dicancel medicine from service")

        val receiver = ComponentName(context, cls)
        val pm = context.packageManager

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP)

        val intent = Intent(context, cls)
        intent.action = code.toString()
        val pendingIntent = PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pendingIntent)
    }

    /**
     * Joins each active reminder with its medicine by id_reminder and passes the medicine's id and
     * name into the alarm. A time that does not split into a numeric hour and minute throws, and
     * scheduling stops for the rest.
     */
    fun setMedicineReminder() {
        try {
            for (reminder in databaseHandler.allActiveReminder) {

                val medicine = databaseHandler.getMedicineById(reminder.id_reminder)

                val startTimes = reminder.reminder.split(":")
                val hourOfDay = Integer.parseInt(startTimes[0])
                val minute = Integer.parseInt(startTimes[1])
                val id = medicine.id
                val name = medicine.name

                setAlarm(hourOfDay, minute, id, name, reminder)
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Numbers weekdays 1 for Monday to 7 for Sunday, the same order cancelAllReminder uses, and
     * sets an alarm only for days stored exactly as 1. Example: a reminder at 21:05 with Tuesday
     * and Sunday set calls setReminder twice, with day 2 and day 7.
     */
    private fun setAlarm(hourOfDay: Int, minute: Int, id_reminder: String, medicine_name: String, reminder: Reminder) {
        if (reminder.monday == 1) {
            val mNotificationHelper = NotificationHelper()
            mNotificationHelper.setReminder(activity, AlarmReceiver::class.java, hourOfDay, minute, 1, id_reminder, medicine_name)
        }
        if (reminder.tuesday == 1) {
            val mNotificationHelper = NotificationHelper()
            mNotificationHelper.setReminder(activity, AlarmReceiver::class.java, hourOfDay, minute, 2, id_reminder, medicine_name)
        }
        if (reminder.wednesday == 1) {
            val mNotificationHelper = NotificationHelper()
            mNotificationHelper.setReminder(activity, AlarmReceiver::class.java, hourOfDay, minute, 3, id_reminder, medicine_name)
        }
        if (reminder.thursday == 1) {
            val mNotificationHelper = NotificationHelper()
            mNotificationHelper.setReminder(activity, AlarmReceiver::class.java, hourOfDay, minute, 4, id_reminder, medicine_name)
        }
        if (reminder.friday == 1) {
            val mNotificationHelper = NotificationHelper()
            mNotificationHelper.setReminder(activity, AlarmReceiver::class.java, hourOfDay, minute, 5, id_reminder, medicine_name)
        }
        if (reminder.saturday == 1) {
            val mNotificationHelper = NotificationHelper()
            mNotificationHelper.setReminder(activity, AlarmReceiver::class.java, hourOfDay, minute, 6, id_reminder, medicine_name)
        }
        if (reminder.sunday == 1) {
            val mNotificationHelper = NotificationHelper()
            mNotificationHelper.setReminder(activity, AlarmReceiver::class.java, hourOfDay, minute, 7, id_reminder, medicine_name)
        }
    }

    /**
     * Does nothing offline or without a user id, and sends the date that onCreate saved. On
     * success it stores the reminder interval only when it is non-empty and not 0, always stores
     * today's cup count with the current date, and stores the cup capacity; an empty count or
     * capacity counts as 0. Example: total_cup "5" gives 5, and an empty one gives 0. Afterwards
     * ACTION_UPDATE_WATER_TAKEN is broadcast.
     */
    private fun getWaterTaken() {
        try {
            if (!NetworkUtil.isConnected(activity)) return

            val userId = storeUserData.getUser(USER).userId
            if (userId == null) throw NullPointerException()
            Utils.callApi().getTotalWaterTaken(userId, getSession(activity)!!.getTodayDate()).enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    try {
                        val r = response.body()?.string()
                        Log.d("APIResponse", "GetWaterTaken : " + r)
                        // A null body gives a null string and the JSONObject constructor throws;
                        // the catch below prints it, and nothing is saved.
                        val jsonObject = JSONObject(r)
                        if (jsonObject.length() > 0 && jsonObject.getBoolean("success")) {
                            val dataObj = jsonObject.getJSONObject("data")
                            // The value is discarded, but getString still throws when the key is
                            // absent, which stops everything after it.
                            dataObj.getString("today")
                            val totalCup = dataObj.getString("total_cup")
                            val cupCount = (if (totalCup.isNullOrEmpty()) "0" else totalCup).toInt()
                            val reminder = dataObj.getString("reminder")
                            val capacity = dataObj.getString("cup_capacity")

                            if (reminder.isNotEmpty() && reminder != "0") getSession(activity).saveRemindMe(reminder)

                            getSession(activity).saveTodayCounter(cupCount, Utils.getDate(Calendar.getInstance().time))

                            getSession(activity).saveCupCapacity((if (capacity.isNullOrEmpty()) "0" else capacity).toInt())

                            val intent = Intent()
                            intent.action = ACTION_UPDATE_WATER_TAKEN
                            sendBroadcast(intent)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Does nothing when offline or when no user id is stored. A successful response replaces the
     * stored user and redraws the header through setUser. A false flag keeps the old user, and a
     * missing flag throws and is printed.
     */
    private fun getUserDetails() {
        try {
            if (!NetworkUtil.isConnected(activity)) return
            val userId = storeUserData.getUser(USER)?.userId
            if (userId == null) throw NullPointerException()
            Utils.callApi().getProfile(userId).enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    try {
                        val r = response.body()?.string()
                        val data = Gson().fromJson(r, UserItem::class.java)
                        if(data.success == null) throw NullPointerException()
                        if (data.success!!) {
                            storeUserData.setUser(USER, data)
                            setUser()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })

        }catch (e:Exception){
            e.printStackTrace()
        }
    }
}
