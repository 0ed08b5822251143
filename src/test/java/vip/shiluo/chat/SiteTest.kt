package vip.shiluo.chat

import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.webkit.CookieManager
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** VersionChecker and NotifyPollService against the chat stand-in. */
@RunWith(RobolectricTestRunner::class)
class SiteTest {

    @Test
    fun checkUpdateOffersANewerReleaseElseSaysUpToDate() {
        Site.call("stub/release?version_code=26")
        val act = launch().get()
        act.bridge().checkUpdate()
        waitFor { lastToast() == "已是最新版本" }
        Site.call("stub/release?version_code=27&version_name=1.8.0&url=https://www.chatapp.example/app.apk&notes=fixes")
        try {
            val battery = ShadowAlertDialog.getLatestAlertDialog()
            act.bridge().checkUpdate()
            waitFor { ShadowAlertDialog.getLatestAlertDialog() !== battery }
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(act.mainLooper).idle()
            val dm = shadowOf(act.getSystemService(DownloadManager::class.java))
            assertEquals("https://www.chatapp.example/app.apk", shadowOf(dm.getRequest(0)).uri.toString())
        } finally {
            Site.call("stub/release?version_code=0")
        }
    }

    private fun poll(svc: NotifyPollService) {
        val fetch = NotifyPollService::class.java.getDeclaredMethod("fetch").apply { isAccessible = true }
        val handle = NotifyPollService::class.java.getDeclaredMethod("handle", JSONObject::class.java)
        handle.apply { isAccessible = true }.invoke(svc, fetch.invoke(svc))
    }

    @Test
    fun pollerAnchorsThenNotifiesOnlyWhileHidden() {
        val nm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        fun texts() = nm.allNotifications.map { it.extras.getString("android.text") }
        CookieManager.getInstance().setCookie(NotifyPollService.BASE, "PHPSESSID=t")
        Site.call("stub/message?title=Old&content=before")
        val svc = Robolectric.buildService(NotifyPollService::class.java).get()
        NotifyPollService.appVisible = false
        poll(svc)
        assertEquals(emptyList<String>(), texts())

        Site.call("stub/message?title=Ann&content=hi&url=chat.php%3Fid%3D1")
        Site.call("stub/friend_request?nickname=Bob&message=")
        poll(svc)
        assertEquals(listOf("hi", "Bob 请求添加你为好友"), texts())

        NotifyPollService.appVisible = true
        Site.call("stub/message?title=Cy&content=seen&group=1")
        poll(svc)
        assertEquals(2, texts().size)
    }

    @Test
    fun pollerWithoutCookieStopsItself() {
        CookieManager.getInstance().removeAllCookies(null)
        val controller = Robolectric.buildService(NotifyPollService::class.java).create()
        try {
            waitFor { shadowOf(controller.get()).isStoppedBySelf }
        } finally {
            controller.destroy()
        }
    }
}
