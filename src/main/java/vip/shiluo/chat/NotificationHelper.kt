/*
 * Posts system notifications on one high-importance channel, each of which opens MainActivity with
 * an optional target url. post calls ensureChannel first, so callers need not create the channel
 * themselves. The url, or the title when url is null, sets both the PendingIntent request code and
 * the notification id, so a later post with the same key replaces the earlier one.
 */
package vip.shiluo.chat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * 通知统一出口：消息与好友申请等系统通知都走这里发
 */
object NotificationHelper {
    const val CHANNEL_MESSAGES = "yixin_chat_messages"

    /** 创建通知渠道（已存在则跳过，可重复调用） */
    fun ensureChannel(ctx: Context) {
        // Channels exist only from API 26; below that the builder's channel id is ignored and
        // nothing needs creating.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL_MESSAGES) == null) {
            val ch = NotificationChannel(
                CHANNEL_MESSAGES,
                "新消息与来电通知",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                enableVibration(true)
                enableLights(true)
            }
            nm.createNotificationChannel(ch)
        }
    }

    /** 发一条通知 */
    fun post(ctx: Context, title: String, body: String, url: String?) {
        ensureChannel(ctx)

        // 点击通知 → 拉回 MainActivity，并把目标 url 带过去
        val intent = Intent(ctx, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new
            // one, and delivers this intent to it.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (!url.isNullOrBlank()) putExtra("open_url", url)
        }
        val pi = PendingIntent.getActivity(
            ctx,
            (url ?: title).hashCode() and 0x7fffffff,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val n = NotificationCompat.Builder(ctx, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pi)
            .build()

        val id = (url ?: title).hashCode() and 0x7fffffff
        try {
            NotificationManagerCompat.from(ctx).notify(id, n)
        } catch (e: Throwable) {
            // 通知权限被拒等情况下安静失败
        }
    }
}
