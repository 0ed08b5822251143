package vip.shiluo.chat

import android.app.AlertDialog
import android.webkit.CookieManager
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 版本检查：向站点查询最新版本 {version_code, version_name, url, notes}，有新版本时弹窗提示更新。
 * manual=true 为用户手动检查：已是最新或检查失败都会提示；启动时的静默检查只在有新版本时弹窗。
 */
object VersionChecker {

    fun check(act: MainActivity, manual: Boolean) {
        thread(isDaemon = true) {
            val release = runCatching { fetch() }.getOrNull()
            act.runOnUiThread {
                if (act.isFinishing || act.isDestroyed) return@runOnUiThread
                when {
                    release == null ->
                        if (manual) Toast.makeText(act, "检查更新失败，请稍后重试", Toast.LENGTH_SHORT).show()
                    release.getInt("version_code") > BuildConfig.VERSION_CODE -> showDialog(act, release)
                    manual -> Toast.makeText(act, "已是最新版本", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun showDialog(act: MainActivity, release: JSONObject) {
        val url = release.getString("url")
        AlertDialog.Builder(act)
            .setTitle("发现新版本 " + release.optString("version_name"))
            .setMessage(release.optString("notes"))
            .setPositiveButton("立即更新") { _, _ -> Downloader.startUpdate(act, url) }
            .setNegativeButton(R.string.later, null)
            .show()
    }

    /** 返回 data；请求失败、code 非 0 或缺少 version_code / url 时抛出 */
    private fun fetch(): JSONObject {
        val url = NotifyPollService.BASE + "api.php?action=app_version"
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotEmpty() }?.let {
                conn.setRequestProperty("Cookie", it)
            }
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            check(json.optInt("code", -1) == 0)
            val data = json.getJSONObject("data")
            // 缺少 version_code，或有新版本却没有下载地址，都按格式错误处理
            if (data.getInt("version_code") > BuildConfig.VERSION_CODE) data.getString("url")
            return data
        } finally {
            conn.disconnect()
        }
    }
}
