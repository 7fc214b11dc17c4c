package cm.medicine.reminder.supports

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.provider.Settings
import android.util.Log

import cm.medicine.reminder.BuildConfig
import cm.medicine.reminder.R
import cm.medicine.reminder.supports.data.SessionData
import cm.medicine.reminder.views.activities.MainActivity

import okhttp3.OkHttpClient
import retrofit2.Retrofit

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Keys, constants and helpers shared by the screens and services. Java reaches them through
 * Utils.Companion.
 */
class Utils {
    companion object {
        /** StoreUserData key of the logged-in UserItem. A plain val, so Java has getUSER(). */
        val USER = "user"
        /** StoreUserData key of the push token sent at login. */
        const val DEVICE_TOKEN = "device_token"
        const val DEVICE_TYPE = "android"
        /** The guest_login type; the server answers it with login_type "Guest". */
        const val LOGIN_TYPE = "Guest"

        /** StoreUserData key of the toolbar colour resource of the chosen theme. */
        const val THEME_COLOR = "theme_color"
        /** Theme names stored with SessionData.saveTheme. */
        const val THEME_LIGHT = "light"
        const val THEME_DARK = "dark"

        const val ACTION_SET_USER = "cm.medicine.reminder.ACTION_SET_USER"
        const val ACTION_UPDATE_DATABASE = "cm.medicine.reminder.ACTION_UPDATE_DATABASE"
        const val ACTION_UPDATE_WATER_TAKEN = "cm.medicine.reminder.ACTION_UPDATE_WATER_TAKEN"

        /** The most reminder times one medicine may have. */
        const val MAX_REMINDER_TIMES = 3

        private var api: API? = null
        private var mediaPlayer: MediaPlayer? = null

        /**
         * The server's API at the string resource base_url, which ends in "/". Built once.
         */
        fun callApi(): API {
            return api ?: Retrofit.Builder()
                .baseUrl(BaseApplication.instance.getString(R.string.base_url))
                .client(OkHttpClient())
                .build()
                .create(API::class.java)
                .also { api = it }
        }

        fun getSession(context: Context?): SessionData {
            return SessionData(context!!)
        }

        /**
         * Applies the stored theme; it has to run before setContentView.
         */
        fun setTheme(activity: Activity) {
            if (getSession(activity).themeSave == THEME_DARK) {
                activity.setTheme(R.style.AppTheme_Dark)
            } else {
                activity.setTheme(R.style.AppTheme)
            }
        }

        fun Logger(tag: String, message: String) {
            Log.d(tag, message)
        }

        fun getAndroidId(context: Context): String {
            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        }

        /** The English weekday name, e.g. "Monday", which is also a column of t_data_reminder. */
        fun getDay(date: Date): String {
            return SimpleDateFormat("EEEE", Locale.ENGLISH).format(date)
        }

        /** The date as yyyy-MM-dd, the form kept in reminder_done_date and sent to the server. */
        fun getDate(date: Date): String {
            return SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date)
        }

        fun getYesterdayDateString(): String {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DATE, -1)
            return getDate(calendar.time)
        }

        fun getLisense(): String {
            return BuildConfig.LISENSE_KEY
        }

        fun getProdutId(): String {
            return BuildConfig.PRODUCT_ID
        }

        /**
         * Previews raw/ringtone_<number> (1 to 10), stopping any earlier preview.
         */
        fun playRingtone(context: Context, number: Int) {
            stopPlaying()
            val uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                    "://" + context.packageName + "/raw/ringtone_" + number)
            mediaPlayer = MediaPlayer.create(context, uri)
            mediaPlayer?.start()
        }

        fun stopPlaying() {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
        }

        /**
         * Starts MainActivity in a new task, so every screen is rebuilt with the current theme.
         */
        fun restartApp(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(intent)
        }
    }
}
