/*
 * Uses the system DownloadManager for two flows: ordinary files saved to the public Downloads
 * folder, and an app-update APK saved in the app-specific external folder. The update flow is
 * tracked through pendingApkId. startUpdate writes it on the UI thread, and updateState,
 * installDownloadedApk and installPending read it, sometimes from the bridge thread, which is why
 * it is volatile. Until startUpdate has stored an id, progress reports idle and install returns
 * false. Before the installer is launched, the APK's package name and signer set must match the
 * running app's.
 */
package vip.shiluo.chat

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.widget.Toast

/**
 * 文件下载到公共 Download 目录，并在系统下载通知栏提供状态与进度。
 * 同时承载 APK 版本更新的下载 + 进度上报 + 安装流程。
 */
object Downloader {

    /** App 升级 APK 在应用私有外部目录下的固定文件名 */
    private const val APK_NAME = "yixin_update.apk"

    /** 当前正在下载/等待安装的 APK 系统下载 id；-1 表示无下载中任务 */
    @Volatile
    private var pendingApkId: Long = -1L

    /**
     * Any exception while building or enqueuing the request becomes a toast. No id is kept, so
     * these downloads are never reported by updateState.
     */
    fun download(act: Activity, url: String, mime: String?, contentDisposition: String?) {
        runCatching {
            val fileName = guessName(url, contentDisposition)
            val req = DownloadManager.Request(Uri.parse(url)).apply {
                setTitle(fileName)
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                // The WebView cookies for the URL are forwarded because DownloadManager does not
                // share the WebView cookie store. A null or empty cookie string adds no header.
                CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotEmpty() }?.let {
                    addRequestHeader("Cookie", it)
                }
            }
            (act.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
        }.onFailure {
            // The toast is posted to the UI thread so this failure path works whichever thread
            // called download.
            act.runOnUiThread { Toast.makeText(act, "无法下载文件", Toast.LENGTH_SHORT).show() }
        }
    }

    // ===== App 版本更新下载 =====

    /**
     * 用系统 DownloadManager 下载 APK 到应用私有外部 Download 目录，
     * 并注册下载完成的广播接收器。进度由 WebView 通过 [updateState] 轮询拿到。
     */
    fun startUpdate(act: MainActivity, url: String) {
        runCatching {
            val req = DownloadManager.Request(Uri.parse(url)).apply {
                setTitle("易信商聊新版本")
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE
                )
                // Every update uses the same fixed file name in the app-specific external
                // Downloads folder.
                setDestinationInExternalFilesDir(act, Environment.DIRECTORY_DOWNLOADS, APK_NAME)
                CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotEmpty() }?.let {
                    addRequestHeader("Cookie", it)
                }
            }
            val dm = act.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Storing the new id replaces any earlier one, so only the latest update's completion
            // broadcast can trigger an install.
            pendingApkId = dm.enqueue(req)
            // The receiver is registered after the id is stored, so any completion broadcast it
            // receives is compared against this download.
            act.registerUpdateReceiver()
            Toast.makeText(act, "正在下载新版本…", Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(act, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 收到下载完成广播后调用；仅当广播对应当前更新任务时触发安装。
     */
    fun installDownloadedApk(act: Activity, intent: Intent) {
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        // Broadcasts without an id extra (defaulting to -1) or for other downloads, such as those
        // started by download, are ignored.
        if (id < 0L || id != pendingApkId) return
        installPending(act)
    }

    /**
     * 查询当前 APK 下载进度，给前端 JS 画圈用。
     * 返回格式："{state, pct}"（state=idle|downloading|paused|done|failed，pct 0..100）
     */
    fun updateState(act: Activity): String {
        val id = pendingApkId
        if (id < 0L) return """{"state":"idle","pct":0}"""
        return runCatching {
            val dm = act.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val query = DownloadManager.Query().setFilterById(id)
            dm.query(query)?.use { cursor ->
                if (!cursor.moveToFirst()) return """{"state":"idle","pct":0}"""
                val statusCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                val soFarCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                val totalCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                val status = cursor.getInt(statusCol)
                val soFar = cursor.getLong(soFarCol)
                val total = cursor.getLong(totalCol)
                // Pending and running statuses both report as downloading.
                val state = when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> "done"
                    DownloadManager.STATUS_FAILED -> "failed"
                    DownloadManager.STATUS_PAUSED -> "paused"
                    else -> "downloading"
                }
                // The bytes are multiplied before dividing, in Long, to keep precision. For
                // example, 5242880 of 20971520 gives 524288000 / 20971520 = 25. While the total
                // size is still unknown (reported as -1), the result is 0.
                val pct = if (total > 0L) (soFar * 100 / total).toInt().coerceIn(0, 100) else 0
                """{"state":"$state","pct":$pct}"""
            } ?: """{"state":"idle","pct":0}"""
        }.getOrElse { """{"state":"idle","pct":0}""" }
    }

    /**
     * 用 ACTION_VIEW + FLAG_ACTIVITY_NEW_TASK 拉起系统安装器安装刚下载好的 APK。
     * 由下载完成广播经 [installDownloadedApk] 触发；前端也可通过
     * AndroidBridge#installUpdate() 触发。
     */
    fun installPending(act: Activity): Boolean {
        val id = pendingApkId
        if (id < 0L) return false
        return runCatching {
            val dm = act.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // getUriForDownloadedFile gives null until the download has succeeded. This return
            // leaves installPending with false and shows no toast.
            val uri = dm.getUriForDownloadedFile(id) ?: return false
            // When the signatures do not match, check throws, and getOrElse turns that into the
            // failure toast and false.
            check(matchesOwnSignature(act, dm, id))
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI. NEW_TASK is set because
                // the installer is started as a separate task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            act.startActivity(intent)
            true
        }.getOrElse {
            Toast.makeText(act, "安装包启动失败", Toast.LENGTH_SHORT).show()
            false
        }
    }

    /** 下载的 APK 必须与当前应用包名一致且签名相同 */
    @Suppress("DEPRECATION")
    private fun matchesOwnSignature(act: Activity, dm: DownloadManager, id: Long): Boolean {
        // Turns the download's local URI into a file path, because getPackageArchiveInfo needs a
        // path. A missing row, a null column or a null path all give false.
        val path = dm.query(DownloadManager.Query().setFilterById(id))?.use { c ->
            if (!c.moveToFirst()) return false
            c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
        }?.let { Uri.parse(it).path } ?: return false
        val pm = act.packageManager
        val archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != act.packageName) return false
        val own = pm.getPackageInfo(act.packageName, PackageManager.GET_SIGNATURES)
        // Signers are compared as sets of strings, so their order does not matter. An empty set is
        // rejected even when both sets are empty.
        val archiveSigners = archive.signatures?.map { it.toCharsString() }?.toSet() ?: return false
        val ownSigners = own.signatures?.map { it.toCharsString() }?.toSet() ?: return false
        return archiveSigners.isNotEmpty() && archiveSigners == ownSigners
    }

    private fun guessName(url: String, contentDisposition: String?): String {
        // 优先解析 Content-Disposition: attachment; filename="xxx"
        if (!contentDisposition.isNullOrEmpty()) {
            // For `attachment; filename="a b.pdf"` the quoted branch gives `a b.pdf`. For
            // `filename=x.zip; size=3` the unquoted branch cuts at `;` and gives `x.zip`. Any path
            // before the last `/` is removed.
            val m = contentDisposition.indexOf("filename=", ignoreCase = true)
            if (m >= 0) {
                val name = contentDisposition.substring(m + "filename=".length)
                    .trim()
                    .let { if (it.startsWith('"')) it.drop(1).substringBefore('"') else it.substringBefore(';').trim() }
                if (name.isNotEmpty()) return name.substringAfterLast('/')
            }
        }
        // 回退：取 URL 路径末段
        val raw = url.substringBefore('?').substringAfterLast('/')
        if (raw.isNotEmpty() && raw.contains('.')) return raw
        return "file_${System.currentTimeMillis()}"
    }
}
