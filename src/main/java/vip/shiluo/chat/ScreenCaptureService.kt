package vip.shiluo.chat

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat

/**
 * 屏幕共享前台服务（mediaProjection）：共享期间把屏幕镜像到 VirtualDisplay，
 * 开启内录时（Android 10+）同时录制设备播放的声音。
 */
class ScreenCaptureService : Service() {

    companion object {
        private const val CHANNEL = "screen_capture"
        private const val NOTIFICATION_ID = 9002
        private const val EXTRA_CODE = "result_code"
        private const val EXTRA_DATA = "result_data"

        @Volatile private var internalAudio = false
        @Volatile private var current: ScreenCaptureService? = null

        fun start(ctx: Context, resultCode: Int, data: Intent) {
            val i = Intent(ctx, ScreenCaptureService::class.java)
                .putExtra(EXTRA_CODE, resultCode)
                .putExtra(EXTRA_DATA, data)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i) else ctx.startService(i)
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, ScreenCaptureService::class.java))
        }

        fun setInternalAudio(ctx: Context, enabled: Boolean) {
            internalAudio = enabled
            current?.let { svc -> Handler(Looper.getMainLooper()).post { svc.updateAudio() } }
        }
    }

    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var audio: AudioRecord? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 须先进入前台，系统才允许取 MediaProjection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, buildNotification())
        }
        @Suppress("DEPRECATION")
        val data = intent?.getParcelableExtra<Intent>(EXTRA_DATA)
        val mp = data?.let {
            getSystemService(MediaProjectionManager::class.java)
                .getMediaProjection(intent.getIntExtra(EXTRA_CODE, Activity.RESULT_CANCELED), it)
        }
        if (mp == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        release()
        projection = mp
        // 系统结束投屏（如用户在状态栏停止）时服务随之结束；被新一次共享替换的旧投屏不算
        mp.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                if (projection === mp) stopSelf()
            }
        }, Handler(Looper.getMainLooper()))
        val m = resources.displayMetrics
        // 镜像显示不接收画面：没有指定 Surface
        display = mp.createVirtualDisplay("screen_share", m.widthPixels, m.heightPixels, m.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, null, null, null)
        current = this
        updateAudio()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        current = null
        release()
        super.onDestroy()
    }

    private fun release() {
        stopAudio()
        display?.release()
        display = null
        projection?.stop()
        projection = null
    }

    private fun updateAudio() {
        val mp = projection
        if (!internalAudio || mp == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            stopAudio()
            return
        }
        if (audio != null) return
        // 需要 RECORD_AUDIO；未授权时不录
        audio = runCatching {
            val config = AudioPlaybackCaptureConfiguration.Builder(mp)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build()
            val format = AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(44_100)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .build()
            AudioRecord.Builder()
                .setAudioFormat(format)
                .setAudioPlaybackCaptureConfig(config)
                .build()
                .apply { startRecording() }
        }.getOrNull()
    }

    private fun stopAudio() {
        audio?.let { runCatching { it.stop() }; it.release() }
        audio = null
    }

    private fun buildNotification() = run {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.capture_channel),
                    NotificationManager.IMPORTANCE_LOW))
            }
        }
        NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(getString(R.string.capture_title))
            .setContentText(getString(R.string.capture_text))
            .setOngoing(true)
            .build()
    }
}
