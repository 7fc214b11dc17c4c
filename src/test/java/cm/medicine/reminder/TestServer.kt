package cm.medicine.reminder

import android.content.pm.Signature
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.Socket
import java.net.URL

/**
 * Starts the server stand-in (stubs/server/MedicineServer.java) once per test run, on the port of
 * the app's base_url setting, so that the app's own calls reach it.
 */
object TestServer {
    private var process: Process? = null

    @Synchronized
    fun start() {
        val port = URL(RuntimeEnvironment.getApplication().getString(R.string.base_url)).port
        if (process == null && !listening(port)) {
            val root = System.getProperty("medicine.root", "..")
            process = ProcessBuilder("java", File(root, "stubs/server/MedicineServer.java").path, "$port")
                .inheritIO().start()
            Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        }
        val end = System.currentTimeMillis() + 30_000
        while (!listening(port)) {
            check(System.currentTimeMillis() < end) { "server stand-in did not start" }
            Thread.sleep(100)
        }
    }

    private fun listening(port: Int) = try {
        Socket("localhost", port).close(); true
    } catch (e: Exception) {
        false
    }
}

/** Runs the main looper until [done] holds, as replies from the server arrive on other threads. */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Gives the app's package a signature, as an installed APK has (FacebookUtils logs its hash). */
fun signPackage() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
        arrayOf(Signature("00"))
}
