/*
 * Exposes methods that JavaScript in a WebView can call, and forwards each one to the activity or
 * to a helper object. WebView runs these methods on a background thread, so calls that touch the
 * activity or show UI are posted with runOnUiThread. The gallery saves, the screen-share stop, the
 * audio toggle and the getters run directly on the calling thread. For an app update, the page
 * calls startUpdate, then polls getUpdateProgress, then calls installUpdate.
 */
package vip.shiluo.chat

import android.webkit.JavascriptInterface

class AndroidBridge(private val act: MainActivity) {

    @JavascriptInterface
    fun showNotification(title: String?, body: String?, url: String?) {
        act.runOnUiThread {
            // A null or blank title falls back to the app name resource, and a null body becomes
            // an empty string. The url is passed on unchanged, even when it is null.
            val t = title?.takeIf { it.isNotBlank() } ?: act.getString(R.string.app_name)
            NotificationHelper.post(act, t, body ?: "", url)
        }
    }

    @JavascriptInterface
    fun saveBase64Image(dataUrl: String?) {
        GallerySaver.saveImageBase64(act, dataUrl)
    }

    @JavascriptInterface
    fun saveVideo(url: String?) {
        GallerySaver.saveVideoFromUrl(act, url)
    }

    @JavascriptInterface
    fun downloadAndSaveImageToGallery(url: String?) {
        GallerySaver.saveImageFromUrl(act, url)
    }

    @JavascriptInterface
    fun startScreenShare() {
        act.runOnUiThread { act.beginScreenShare() }
    }

    @JavascriptInterface
    fun stopScreenShare() {
        ScreenCaptureService.stop(act)
    }

    @JavascriptInterface
    fun setInternalAudioCapture(enabled: Boolean) {
        ScreenCaptureService.setInternalAudio(act, enabled)
    }

    @JavascriptInterface
    fun openBatterySettings() {
        act.runOnUiThread { act.openBatterySettings() }
    }

    @JavascriptInterface
    fun openAutoStartSetting() {
        // 跳到应用详情页
        act.runOnUiThread { act.openAppDetailsSettings() }
    }

    /**
     * openAutoStartSetting, openAutoStartSettings and openAppDetailsSettings all open the same
     * activity method.
     */
    @JavascriptInterface
    fun openAutoStartSettings() {
        act.runOnUiThread { act.openAppDetailsSettings() }
    }

    @JavascriptInterface
    fun setDarkTheme(dark: Boolean) {
        act.runOnUiThread { act.applyDarkTheme(dark) }
    }

    @JavascriptInterface
    fun checkUpdate() {
        act.runOnUiThread { VersionChecker.check(act, true) }
    }

    /**
     * The version values come straight from BuildConfig and are returned synchronously to the
     * script.
     */
    @JavascriptInterface
    fun getAppVersion(): String = BuildConfig.VERSION_NAME

    @JavascriptInterface
    fun getAppVersionCode(): Int = BuildConfig.VERSION_CODE

    @JavascriptInterface
    fun startUpdate(url: String?) {
        // A null or blank URL is dropped here, before any work is posted to the UI thread.
        if (url.isNullOrBlank()) return
        act.runOnUiThread { Downloader.startUpdate(act, url) }
    }

    /**
     * This returns the JSON text built by Downloader.updateState. It is queried on the bridge
     * thread, not the UI thread.
     */
    @JavascriptInterface
    fun getUpdateProgress(): String = Downloader.updateState(act)

    @JavascriptInterface
    fun installUpdate() {
        act.runOnUiThread { Downloader.installPending(act) }
    }

    @JavascriptInterface
    fun openAppDetailsSettings() {
        act.runOnUiThread { act.openAppDetailsSettings() }
    }
}
