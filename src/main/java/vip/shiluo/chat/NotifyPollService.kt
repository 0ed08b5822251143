/*
 * Runs a foreground service whose daemon thread repeatedly calls the server's poll_notify endpoint
 * with three stored anchors and turns growth in any of them into system notifications through
 * NotificationHelper. The static start and stop entry points and the volatile running and
 * appVisible flags connect the service to the rest of the app. fetch returns the response's data
 * object, and handle compares it with the anchors, calls postNotifications only while the app is
 * hidden, then stores the new anchors. A server code of 2 makes the loop stop the service.
 */
package vip.shiluo.chat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlin.math.max
import org.json.JSONObject

/**
 * 后台轮询通知服务：持续轮询 poll_notify，把新消息/好友申请发成系统通知。
 *
 * - 以 Foreground Service 运行（低重要性通知常驻）；
 * - 前台可见时（appVisible=true）降频，后台/锁屏时提频；
 * - 前台可见时不发通知，只更新锚点；
 * - onStartCommand 返回 START_STICKY。
 */
class NotifyPollService : Service() {

    companion object {
        /** 站点首页：设置了 chat.base 时用它（运行与测试指向本机的替身） */
        val BASE: String = System.getProperty("chat.base") ?: "https://www.chatapp.example/"
        private const val CH_FOREGROUND = "yixin_bg_poll"
        private const val FG_NOTIFICATION_ID = 9001
        private const val INTERVAL_BACKGROUND = 20_000L
        private const val INTERVAL_FOREGROUND = 60_000L

        /** 界面当前是否可见 */
        @Volatile var appVisible: Boolean = false
        /**
         * Set in onCreate and cleared in onDestroy; start uses it to skip a second launch while
         * the service is alive.
         */
        @Volatile var running: Boolean = false

        // ===== 控制入口 =====
        fun start(ctx: Context) {
            if (running) return
            try {
                val i = Intent(ctx, NotifyPollService::class.java)
                // From API 26 a background start must go through startForegroundService, which
                // obliges onCreate to call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
                else ctx.startService(i)
            } catch (_: Throwable) {}
        }

        fun stop(ctx: Context) {
            try { ctx.stopService(Intent(ctx, NotifyPollService::class.java)) } catch (_: Throwable) {}
        }
    }

    // 轮询状态
    private var lastMsgId: Long = -1
    /**
     * -1 means no data has arrived yet, and lastMsgId set to -2 is the server's stop signal; fetch
     * sends any negative anchor as 0.
     */
    private var lastGroupMax: Long = -1
    private var lastReqId: Long = -1
    /**
     * startLoop checks and sets this before creating a thread, and onDestroy clears it so pollLoop
     * ends after its current round or when the interrupt breaks its sleep.
     */
    private var loop = false
    private var worker: Thread? = null

    override fun onCreate() {
        super.onCreate()
        NotificationHelper.ensureChannel(this)
        // startForegroundService 之后须在 5 秒内调用 startForeground
        startForeground(FG_NOTIFICATION_ID, buildForeground())
        running = true
        startLoop()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The loop is restarted only when not already running; START_STICKY asks the system to
        // recreate the service after it is killed.
        if (!loop) startLoop()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        loop = false
        running = false
        try { worker?.interrupt() } catch (_: Throwable) {}
        super.onDestroy()
    }

    private fun startLoop() {
        if (loop) return
        loop = true
        worker = thread(isDaemon = true) { pollLoop() }
    }

    private fun buildForeground(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel(CH_FOREGROUND) == null) {
                val ch = NotificationChannel(CH_FOREGROUND, "后台消息接收",
                    NotificationManager.IMPORTANCE_MIN).apply {
                    setShowBadge(false)
                    enableVibration(false)
                }
                nm.createNotificationChannel(ch)
            }
        }
        val pi = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CH_FOREGROUND)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("易信商聊")
            .setContentText("正在后台接收消息")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(pi)
            .build()
    }

    private fun pollLoop() {
        while (loop) {
            try {
                val data = fetch()
                if (data == null) {
                    // 服务端返回 code 2 时停止服务
                    if (lastMsgId == -2L) { stopSelf(); return }
                } else {
                    handle(data)
                }
            } catch (_: Throwable) {}
            // Example: with the app visible the thread waits 60 s between polls, and with it
            // hidden 20 s.
            val interval = if (appVisible) INTERVAL_FOREGROUND else INTERVAL_BACKGROUND
            try { Thread.sleep(interval) } catch (_: InterruptedException) { break }
        }
    }

    private fun handle(data: JSONObject) {
        val myMsgId = data.optLong("my_msg_id", 0)
        val groupMax = data.optLong("group_max", 0)
        val reqMaxId = data.optLong("req_max_id", 0)

        // A negative anchor means this is the first data. Example: ids 10, 5 and 3 are recorded
        // silently, and only later higher ids cause notifications.
        if (lastMsgId < 0) {
            // 首次：只记锚点，不发通知（避免开 app 早有未读时轰炸一堆）
            lastMsgId = myMsgId; lastGroupMax = groupMax; lastReqId = reqMaxId
            return
        }
        val changed = myMsgId > lastMsgId || groupMax > lastGroupMax || reqMaxId > lastReqId
        // Anchors are overwritten even when values shrink, so smaller ids from the server become
        // the new baseline without any notification.
        if (changed && !appVisible) postNotifications(data)
        // 无论前台/后台都更新锚点
        lastMsgId = myMsgId; lastGroupMax = groupMax; lastReqId = reqMaxId
    }

    private fun postNotifications(data: JSONObject) {
        // 新消息：最多通知 3 条
        data.optJSONArray("new_convs")?.let { arr ->
            val n = minOf(arr.length(), 3)
            // Example: five entries in new_convs give at most three notifications; a missing
            // object is skipped but still uses one of the three slots.
            for (i in 0 until n) {
                val o = arr.optJSONObject(i) ?: continue
                val title = o.optString("title").ifBlank { "易信商聊" }
                var content = o.optString("content")
                // The prefix check keeps an at-me message from being tagged twice when the content
                // already starts with the tag.
                if (o.optInt("at_me", 0) == 1 && !content.startsWith("[有人@我]")) content = "[有人@我] $content"
                // Entries without a url all fall back to index.php, so they share one notification
                // id and replace each other.
                NotificationHelper.post(this, title, content, o.optString("url").ifBlank { "index.php" })
            }
        }
        // 好友申请：只通知第一条
        data.optJSONArray("friend_reqs")?.let { arr ->
            if (arr.length() > 0) {
                val o = arr.optJSONObject(0) ?: return@let
                val nick = o.optString("nickname").ifBlank { "有人" }
                val msg = o.optString("message")
                // Every friend request uses add.php as its url, so each new one replaces the
                // previous request notification.
                NotificationHelper.post(this, "新的好友申请",
                    "$nick 请求添加你为好友" + if (msg.isNotBlank()) "：$msg" else "",
                    "add.php")
            }
        }
    }

    private fun fetch(): JSONObject? {
        val url = BASE + "api.php?action=poll_notify" +
            "&last_msg_id=${max(lastMsgId, 0)}&last_group_max=${max(lastGroupMax, 0)}&last_req_id=${max(lastReqId, 0)}"
        val conn = try { URL(url).openConnection() as HttpURLConnection } catch (_: Throwable) { return null }
        var obj: JSONObject? = null
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("User-Agent", "YixinChat/${BuildConfig.VERSION_NAME}")
            // 带上 WebView 的登录 Cookie
            CookieManager.getInstance().getCookie(BASE)?.let {
                if (it.isNotEmpty()) conn.setRequestProperty("Cookie", it)
            }
            // Non-200 statuses, malformed JSON and any code other than 0 or 2 leave obj null, so
            // the loop treats them as a skipped round.
            if (conn.responseCode == 200) {
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(text)
                when (json.optInt("code", -1)) {
                    0 -> obj = json.optJSONObject("data")
                    2 -> lastMsgId = -2L
                }
            }
        } catch (_: Throwable) {
        } finally {
            try { conn.disconnect() } catch (_: Throwable) {}
        }
        return obj
    }
}
