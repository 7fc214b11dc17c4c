/*
 * Sets up app-wide state at startup: a static self reference, Crashlytics reporting, a VM
 * StrictMode policy and an hour-long partial wake lock, which is released on terminate if still
 * held.
 */
package cm.medicine.reminder.supports

import android.content.Context
import android.os.PowerManager
import android.os.StrictMode
import android.support.multidex.MultiDexApplication
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric

class BaseApplication : MultiDexApplication() {

    var sInstance: BaseApplication? = null
    private lateinit var mWakeLock: PowerManager.WakeLock


    override fun onCreate() {
        super.onCreate()

        sInstance = this
        instance = this

            Fabric.with(this,Crashlytics())

        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        mWakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "MyApp:mywaklocktag"
        )
        mWakeLock.acquire(60 * 60 * 1000L /*1 hour*/)

    }

    override fun onTerminate() {
        // The timed lock may already have expired, and releasing a lock that is not held throws,
        // so the isHeld check comes first.
        if (mWakeLock.isHeld) {
            mWakeLock.release()
        }
        super.onTerminate()
    }

    companion object {
        /**
         * Stays unassigned until onCreate runs, so reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: BaseApplication
            private set
    }
}
