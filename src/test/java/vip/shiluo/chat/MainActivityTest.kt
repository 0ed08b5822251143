package vip.shiluo.chat

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ProgressBar
import java.io.ByteArrayInputStream
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val controller = launch(notificationsAllowed = false)
    private val act: MainActivity = controller.get()
    private val web: WebView = act.findViewById(R.id.webView)
    private val bridge = act.bridge()
    init {
        shadowOf(act).nextStartedActivity // the notification permission asked at start
    }

    @Test
    fun startLoadsHomeWithBridgeClientsAndPoller() {
        assertEquals(NotifyPollService.BASE, shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).webViewClient is WebViewClientImpl)
        assertTrue(shadowOf(web).webChromeClient is WebChromeClientImpl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertEquals(NotifyPollService::class.java.name, shadowOf(act.application).nextStartedService.component?.className)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(act).lastRequestedPermission.requestedPermissions.single())
        // Not exempt from battery optimisation: the dialog's go_settings button opens that screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(act.mainLooper).idle()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(act).nextStartedActivity.action)
    }

    @Test
    fun openUrlAtStartAndOnNewIntentResolvesAgainstHome() {
        val started = launch(Intent().putExtra("open_url", "index.php?c=7")).get()
        assertEquals(NotifyPollService.BASE + "index.php?c=7", shadowOf(started.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        controller.newIntent(Intent().putExtra("open_url", "https://www.chatapp.example/add.php"))
        assertEquals("https://www.chatapp.example/add.php", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun appVisibleFollowsForeground() {
        assertTrue(NotifyPollService.appVisible)
        controller.pause()
        assertFalse(NotifyPollService.appVisible)
    }

    @Test
    fun progressAndErrorWithRetry() {
        val progress = act.findViewById<ProgressBar>(R.id.progress)
        val errorView = act.findViewById<View>(R.id.errorView)
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, NotifyPollService.BASE, null)
        shadowOf(web).webChromeClient.onProgressChanged(web, 40)
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(40, progress.progress)
        client.onPageFinished(web, NotifyPollService.BASE)
        assertEquals(View.GONE, progress.visibility)
        client.onReceivedError(web, request(NotifyPollService.BASE), loadError)
        assertEquals(View.VISIBLE, errorView.visibility)
        assertEquals(View.INVISIBLE, web.visibility)
        act.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals(View.GONE, errorView.visibility)
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun linksOfTheSiteStayAndOthersOpenOutside() {
        val client = shadowOf(web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://www.chatapp.example/chat.php")))
        assertNull(shadowOf(act).nextStartedActivity)
        for (url in listOf("https://other.example/", "tel:10086")) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url)))
            val opened = shadowOf(act).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(Uri.parse(url), opened.data)
        }
    }

    @Test
    fun backGoesThroughHistoryThenNeedsTwoPresses() {
        shadowOf(web).setCanGoBack(true)
        act.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        act.onBackPressed()
        assertEquals(act.getString(R.string.exit_hint), lastToast())
        shadowOf(act.mainLooper).idleFor(Duration.ofSeconds(3))
        act.onBackPressed()
        assertFalse(act.isFinishing)
        act.onBackPressed()
        assertTrue(act.isFinishing)
    }

    @Test
    fun fileChooserResultReachesThePage() {
        var answer: Array<Uri>? = null
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { answer = it }, chooserParams(false, "image/*")))
        val picker = shadowOf(act).nextStartedActivityForResult.intent
        val picked = Uri.parse("content://gallery/photo/1")
        shadowOf(act.contentResolver).registerInputStream(picked, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        shadowOf(act).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals("vip.shiluo.chat.fileprovider", answer!!.single().authority)
        assertEquals("picked", answer!!.single().pathSegments[0])
    }

    private class Request(private val wanted: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(NotifyPollService.BASE)
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun webPermissionFollowsTheRuntimePermission() {
        fun answer(result: Int) = shadowOf(act).nextStartedActivityForResult.let {
            val names = it.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")
            shadowOf(act).receiveResult(it.intent, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names!!.size) { result }))
        }
        answer(PackageManager.PERMISSION_DENIED) // the notification permission asked at start
        val camera = Request(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        act.handleWebPermissionRequest(camera)
        answer(PackageManager.PERMISSION_GRANTED)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), camera.granted)

        val mic = Request(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        act.handleWebPermissionRequest(mic)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(act).lastRequestedPermission.requestedPermissions.single())
        answer(PackageManager.PERMISSION_DENIED)
        assertTrue(mic.denied)
    }

    @Test
    fun webViewDownloadIsEnqueued() {
        shadowOf(web).downloadListener.onDownloadStart("https://www.chatapp.example/f/report.pdf", "ua", null,
            "application/pdf", 10)
        assertEquals(act.getString(R.string.downloading), lastToast())
        val dm = act.getSystemService(DownloadManager::class.java)
        assertEquals(1, shadowOf(dm).requestCount)
    }

    @Test
    fun showNotificationWithBlankTitleUsesAppName() {
        bridge.showNotification(" ", "hi", "index.php")
        shadowOf(act.mainLooper).idle()
        val n = shadowOf(act.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(act.getString(R.string.app_name), n.extras.getString("android.title"))
    }

    @Test
    fun appDetailsScreenOpens() {
        bridge.openAutoStartSetting()
        shadowOf(act.mainLooper).idle()
        val details = shadowOf(act).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:vip.shiluo.chat", details.dataString)
    }

    @Test
    fun darkThemeColoursTheBars() {
        bridge.setDarkTheme(true)
        shadowOf(act.mainLooper).idle()
        assertEquals(Color.BLACK, act.window.statusBarColor)
        assertEquals(Color.BLACK, act.window.navigationBarColor)
        bridge.setDarkTheme(false)
        shadowOf(act.mainLooper).idle()
        assertEquals(act.getColor(R.color.white), act.window.statusBarColor)
    }

    @Test
    fun updateFlowThroughTheBridge() {
        val dm = act.getSystemService(DownloadManager::class.java)
        bridge.startUpdate("https://www.chatapp.example/app.apk")
        shadowOf(act.mainLooper).idle()
        val id = shadowOf(dm).requestCount - 1L
        shadowOf(shadowOf(dm).getRequest(id)).apply { setTotalSize(12L shl 20); setBytesSoFar(3L shl 20) }
        assertEquals("""{"state":"downloading","pct":25}""", bridge.getUpdateProgress())
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        // The downloaded file is no APK of this app, so installDownloadedApk ends in the refusal.
        act.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(act.mainLooper).idle()
        assertEquals("安装包启动失败", lastToast())
    }
}
