/*
 * Forwards page-load progress and web permission requests to MainActivity, and passes file-picker
 * requests to FileChooserHelper with their MIME filters and single-or-multiple mode.
 */
package vip.shiluo.chat

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * 处理进度/权限/文件选择
 */
class WebChromeClientImpl(
    private val act: MainActivity,
    private val fileChooser: FileChooserHelper
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        act.onProgress(newProgress)
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        act.handleWebPermissionRequest(request)
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // acceptTypes may be null, in which case the helper gets an empty list and no MIME filter.
        val mimes = fileChooserParams.acceptTypes?.toList().orEmpty()
        fileChooser.show(filePathCallback, mimes, fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
        // Returning true tells WebView the app owns filePathCallback, so the helper must
        // eventually call it, with null on cancel, or later choosers stay blocked.
        return true
    }
}
