/*
 * Decides per navigation whether a link loads inside the WebView or goes to
 * MainActivity.openExternal, and reports page start, page finish and main-frame load errors to the
 * activity.
 */
package vip.shiluo.chat

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 链接拦截 + 页面状态
 */
class WebViewClientImpl(private val act: MainActivity) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url: Uri = request.url
        // A URL without a scheme is sent out rather than loaded in the WebView.
        val scheme = url.scheme ?: run {
            act.openExternal(url); return true
        }
        when (scheme) {
            "http", "https" -> {
                val host = url.host.orEmpty()
                val isShiluo = (host == "www.chatapp.example") || host.endsWith(".chatapp.example")
                if (isShiluo) return false
                act.openExternal(url)
                return true
            }

            "blob", "data", "javascript", "about", "file" -> return false
            else -> {
                // Any other scheme, such as mailto, is handed off and never loaded here.
                act.openExternal(url)
                return true
            }
        }
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = act.onPageStarted()
    override fun onPageFinished(view: WebView, url: String?) = act.onPageFinished(url)
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only a failed top-level page shows the error view, so a failed subresource such as an
        // image leaves the page as it is.
        if (request.isForMainFrame) act.showError()
    }
}
