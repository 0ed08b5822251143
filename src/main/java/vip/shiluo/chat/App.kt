/*
 * At startup, installs a process-wide handler that writes the stack trace of any uncaught crash to
 * the "app" preferences under "last_error", then passes the crash to the handler that was there
 * before.
 */
package vip.shiluo.chat

import android.app.Application
import java.io.PrintWriter
import java.io.StringWriter

class App : Application() {

    override fun onCreate() {
        super.onCreate()

        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                getSharedPreferences("app", MODE_PRIVATE)
                    .edit()
                    .putString("last_error", sw.toString().take(4000))
                    .commit()
            }
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
}
