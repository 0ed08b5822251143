package vip.shiluo.chat

import android.app.NotificationManager
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start on its host here (README: mvn test -Dtest=Launcher -Dseconds=N). It starts the chat
 * stand-in, takes MainActivity to resumed, runs the poller it starts and prints what the screen holds
 * and each notification posted within the seconds given. It asserts nothing and is not in the test run.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun run() {
        Site.call("api.php?action=app_version")
        CookieManager.getInstance().setCookie(NotifyPollService.BASE, "PHPSESSID=launcher") // as after a login
        val act = launch().get()
        val web = act.findViewById<WebView>(R.id.webView)
        println("MainActivity ${act.lifecycle.currentState}; WebView loads ${shadowOf(web).lastLoadedUrl}")
        val views = mapOf(R.id.webView to "webView", R.id.progress to "progress", R.id.errorView to "errorView")
        println("shown: " + views.filterKeys { act.findViewById<View>(it).visibility == View.VISIBLE }.values)
        val poller = Robolectric.buildService(NotifyPollService::class.java, shadowOf(act.application).nextStartedService)
        poller.create().startCommand(0, 1)
        println("NotifyPollService running: ${NotifyPollService.running}; stand-in at ${NotifyPollService.BASE}")
        val nm = shadowOf(act.getSystemService(NotificationManager::class.java))
        val seen = HashSet<String>()
        repeat(2 * (System.getProperty("seconds") ?: "20").toInt()) {
            shadowOf(act.mainLooper).idle()
            for (n in nm.allNotifications) {
                val line = "${n.extras.getString("android.title")}: ${n.extras.getString("android.text")}"
                if (seen.add(line)) println("notification: $line")
            }
            Thread.sleep(500)
        }
        poller.destroy()
    }
}
