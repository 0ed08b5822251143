package vip.shiluo.chat

import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules that the jobs rest on, one grouped test for each class. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    private val act = launch().get()
    private val web: WebView = act.findViewById(R.id.webView)
    private val dm = shadowOf(act.getSystemService(DownloadManager::class.java))
    private val nm = shadowOf(act.getSystemService(NotificationManager::class.java))

    @Test
    fun downloader() {
        assertEquals("""{"state":"idle","pct":0}""", Downloader.updateState(act))
        fun nameOf(url: String, disposition: String?): String {
            Downloader.download(act, url, null, disposition)
            return shadowOf(dm.getRequest(dm.requestCount - 1L)).title.toString()
        }
        assertEquals("a.pdf", nameOf("https://www.chatapp.example/f", "attachment; filename=\"dir/a.pdf\""))
        assertEquals("a b.pdf", nameOf("https://www.chatapp.example/f", "attachment; filename=\"a b.pdf\"; size=3"))
        assertEquals("report.docx", nameOf("https://www.chatapp.example/f/report.docx?v=2", null))
        assertTrue(nameOf("https://www.chatapp.example/download?id=3", null).matches(Regex("file_\\d+")))

        Downloader.startUpdate(act, "https://www.chatapp.example/app.apk")
        val id = dm.requestCount - 1L
        val update = shadowOf(dm.getRequest(id))
        fun state(status: Int) = update.setStatus(status).let { Downloader.updateState(act) }
        assertEquals("""{"state":"downloading","pct":0}""", state(DownloadManager.STATUS_RUNNING))
        assertEquals("""{"state":"paused","pct":0}""", state(DownloadManager.STATUS_PAUSED))
        assertEquals("""{"state":"failed","pct":0}""", state(DownloadManager.STATUS_FAILED))
        update.setTotalSize(100)
        update.setBytesSoFar(100)
        assertEquals("""{"state":"done","pct":100}""", state(DownloadManager.STATUS_SUCCESSFUL))

        lastToast() // the start of the download toasted; a broadcast for another id toasts nothing more
        act.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 7))
        shadowOf(act.mainLooper).idle()
        assertEquals("正在下载新版本…", lastToast())
    }

    @Test
    fun fileChooserHelper() {
        val chrome = shadowOf(web).webChromeClient
        val answers = mutableListOf<Array<Uri>?>()
        fun open(multiple: Boolean, vararg accept: String): Intent {
            chrome.onShowFileChooser(web, ValueCallback { answers += it }, chooserParams(multiple, *accept))
            return shadowOf(act).nextStartedActivityForResult.intent
        }
        fun initials(chooser: Intent) = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as Intent }
        fun initialActions(chooser: Intent) = initials(chooser).map { it.action }

        val images = open(true, "IMAGE/PNG")
        assertEquals(MediaStore.ACTION_PICK_IMAGES, images.action)
        assertEquals(10, images.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        val video = open(false, "video/*")
        assertEquals(listOf(null), answers) // the pending image pick was answered null
        val videoPick = video.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("video/*", videoPick.type)
        assertEquals(listOf(MediaStore.ACTION_VIDEO_CAPTURE), initialActions(video))
        shadowOf(act).receiveResult(video, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, null), answers)

        val any = open(false)
        assertEquals("*/*", any.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE), initialActions(any))
        // The camera wrote its photo; the result carries no data.
        val photo = initials(any)[0].getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(act.cacheDir, "camera/${photo.lastPathSegment}").writeBytes(byteArrayOf(9))
        shadowOf(act).receiveResult(any, Activity.RESULT_OK, null)
        assertEquals(photo, answers.last()!!.single())

        assertEquals("*/*", open(false, "image/*", ".pdf").getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        assertEquals("*/*", open(false, ".mp4").getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        val picked = File(act.cacheDir, "picked").apply { mkdirs() }
        repeat(39) { File(picked, "old_$it.jpg").apply { writeBytes(byteArrayOf(1)); setLastModified(1_000L * it) } }
        val source = Uri.parse("content://gallery/photo/2")
        shadowOf(act.contentResolver).registerInputStream(source, byteArrayOf(1, 2).inputStream())
        shadowOf(act).receiveResult(open(false, "image/*"), Activity.RESULT_OK, Intent().setData(source))
        val kept = picked.listFiles()!!.map { it.name }
        assertEquals(30, kept.size)
        assertTrue(answers.last()!!.single().lastPathSegment in kept)
        assertFalse("old_9.jpg" in kept)
    }

    @Test
    fun notifyPollService() {
        val svc = Robolectric.buildService(NotifyPollService::class.java).get()
        val post = NotifyPollService::class.java.getDeclaredMethod("postNotifications", JSONObject::class.java)
            .apply { isAccessible = true }
        fun texts() = nm.allNotifications.map { it.extras.getString("android.text") }.toSet()
        post.invoke(svc, JSONObject("""{"new_convs":[null,
            {"content":"[有人@我] a","at_me":1,"url":"u1"},{"content":"b","at_me":1,"url":"u2"},{"content":"c","url":"u3"}],
            "friend_reqs":[{"nickname":"Bob","message":"hi"}]}"""))
        assertEquals(setOf("[有人@我] a", "[有人@我] b", "Bob 请求添加你为好友：hi"), texts())
        post.invoke(svc, JSONObject("""{"friend_reqs":[{"nickname":"Bob","message":" "}]}"""))
        assertTrue("Bob 请求添加你为好友" in texts())
    }

    @Test
    fun notificationHelper() {
        NotificationHelper.post(act, "first", "1", "index.php")
        NotificationHelper.post(act, "second", "2", "index.php")
        assertEquals(listOf("second"), nm.allNotifications.map { it.extras.getString("android.title") })
        val negative = (0..99).map { "chat.php?id=$it" }.first { it.hashCode() < 0 }
        NotificationHelper.post(act, "third", "3", negative)
        assertTrue(nm.activeNotifications.all { it.id >= 0 })
        assertEquals(2, nm.size())
    }

    @Test
    fun webViewClientImpl() {
        val client = shadowOf(web).webViewClient
        for (url in listOf("https://m.chatapp.example/a", "blob:https://www.chatapp.example/1", "data:text/plain,x",
            "about:blank", "file:///android_asset/x.html")) {
            assertFalse(url, client.shouldOverrideUrlLoading(web, request(url)))
        }
        assertNull(shadowOf(act).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(web, request("chat.php")))
        assertEquals(Uri.parse("chat.php"), shadowOf(act).nextStartedActivity.data)
        client.onReceivedError(web, request("https://www.chatapp.example/x.png", mainFrame = false), loadError)
        assertEquals(View.GONE, act.findViewById<View>(R.id.errorView).visibility)
    }
}
