package vip.shiluo.chat

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import kotlin.concurrent.thread

/**
 * 把网页里的图片/视频存进系统相册：Android 10+ 走 MediaStore，以下写公共目录并触发媒体扫描。
 * 结果统一 toast（save_ok / save_fail），不向 JS 桥抛异常。
 */
object GallerySaver {

    private val DATA_URL = Regex("^data:(image/[\\w.+-]+);base64,(.+)$", RegexOption.DOT_MATCHES_ALL)

    fun saveImageBase64(act: Activity, dataUrl: String?) {
        val ok = runCatching {
            val m = DATA_URL.find(dataUrl?.trim().orEmpty())!!
            val mime = m.groupValues[1]
            val bytes = Base64.decode(m.groupValues[2], Base64.DEFAULT)
            require(bytes.isNotEmpty())
            store(act, bytes, mime, "img_${System.currentTimeMillis()}.${mime.substringAfter('/')}",
                Environment.DIRECTORY_PICTURES)
        }.isSuccess
        toast(act, ok)
    }

    fun saveImageFromUrl(act: Activity, url: String?) =
        saveFromUrl(act, url, "image/jpeg", Environment.DIRECTORY_PICTURES)

    fun saveVideoFromUrl(act: Activity, url: String?) =
        saveFromUrl(act, url, "video/mp4", Environment.DIRECTORY_MOVIES)

    private fun saveFromUrl(act: Activity, link: String?, defaultType: String, dir: String) {
        val url = link?.trim().orEmpty()
        val scheme = Uri.parse(url).scheme?.lowercase()
        if (scheme != "http" && scheme != "https") {
            toast(act, false)
            return
        }
        val kind = defaultType.substringBefore('/')
        thread {
            val ok = runCatching {
                val conn = URL(url).openConnection() as HttpURLConnection
                try {
                    conn.connectTimeout = 10_000
                    conn.readTimeout = 30_000
                    // 与 Downloader 一样带上 WebView 的 Cookie
                    CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotEmpty() }?.let {
                        conn.setRequestProperty("Cookie", it)
                    }
                    check(conn.responseCode == 200)
                    val bytes = conn.inputStream.use { it.readBytes() }
                    require(bytes.isNotEmpty())
                    // 文件名取 URL 末段，没有扩展名时按 Content-Type 命名
                    val urlName = url.substringBefore('?').substringAfterLast('/').takeIf { it.contains('.') }
                    val type = conn.contentType?.substringBefore(';')?.trim()?.takeIf { it.startsWith("$kind/") }
                        ?: urlName?.let { URLConnection.guessContentTypeFromName(it) } ?: defaultType
                    val name = urlName ?: "${kind}_${System.currentTimeMillis()}.${type.substringAfter('/')}"
                    store(act, bytes, type, name, dir)
                } finally {
                    conn.disconnect()
                }
            }.isSuccess
            toast(act, ok)
        }
    }

    private fun store(ctx: Context, bytes: ByteArray, mime: String, name: String, dir: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val collection = if (dir == Environment.DIRECTORY_MOVIES) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, dir)
            }
            val uri = ctx.contentResolver.insert(collection, values)!!
            ctx.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        } else {
            @Suppress("DEPRECATION")
            val folder = Environment.getExternalStoragePublicDirectory(dir).apply { mkdirs() }
            val file = File(folder, name).apply { writeBytes(bytes) }
            MediaScannerConnection.scanFile(ctx, arrayOf(file.path), arrayOf(mime), null)
        }
    }

    private fun toast(act: Activity, ok: Boolean) = act.runOnUiThread {
        Toast.makeText(act, if (ok) R.string.save_ok else R.string.save_fail, Toast.LENGTH_SHORT).show()
    }
}
