package vip.shiluo.chat

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.FileProvider
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ChatServer

/** The chat stand-in for the whole run, on the port that chat.base (set in the POM) names. */
object Site {
    private val server: ChatServer by lazy { ChatServer.start(URL(NotifyPollService.BASE).port) }

    fun call(pathAndQuery: String): String {
        server
        return URL(NotifyPollService.BASE + pathAndQuery).readText()
    }
}

/** Runs the main looper until [done] holds, for at most five seconds. */
fun waitFor(done: () -> Boolean) {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}

/** Starts MainActivity as the launcher does; with [notificationsAllowed] it asks for no permission at start. */
fun launch(intent: Intent? = null, notificationsAllowed: Boolean = true): ActivityController<MainActivity> {
    // FileProvider keeps its roots in a static cache, which would outlive this test's data folder.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    if (notificationsAllowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

fun MainActivity.bridge() = shadowOf(findViewById<WebView>(R.id.webView)).getJavascriptInterface("Android") as AndroidBridge

fun chooserParams(multiple: Boolean, vararg accept: String) = object : WebChromeClient.FileChooserParams() {
    override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
    override fun getAcceptTypes() = arrayOf(*accept)
    override fun isCaptureEnabled() = false
    override fun getTitle() = null
    override fun getFilenameHint() = null
    override fun createIntent() = Intent()
}

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

val loadError = object : WebResourceError() {
    override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
}
