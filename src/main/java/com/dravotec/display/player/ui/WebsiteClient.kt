/*
 * Reports page state to Compose through two shared flags, setting pageLoaded after each finished
 * page and failed only for main-frame errors, and applies initialScroll once loading finishes.
 */
package com.dravotec.display.player.ui

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

/** Loads http(s) links inside the WebView and blocks every other scheme. */
class WebsiteClient internal constructor(
    private val initialScroll: Int,
    private val autoDir: String,
    private val pageLoaded: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: ""
        // Returning true cancels the load, so any other scheme, or an empty URL from a null
        // request, is blocked.
        return !url.startsWith("http://") && !url.startsWith("https://")
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        pageLoaded.value = true
        if (initialScroll > 0 && view != null) {
            // Only "down" or "up" scroll vertically; any other autoDir, such as "left", offsets
            // the page horizontally.
            val vertical = autoDir == "down" || autoDir == "up"
            if (vertical) view.scrollTo(0, initialScroll) else view.scrollTo(initialScroll, 0)
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        if (request?.isForMainFrame == true) failed.value = true
    }
}
