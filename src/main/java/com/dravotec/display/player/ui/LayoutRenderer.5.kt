package com.dravotec.display.player.ui

import android.annotation.SuppressLint
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import com.dravotec.display.player.api.models.LayoutZone
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Embedded Website zone. Supports:
 *  - website: an http(s) page in a WebView (configurable fit, background,
 *    interaction, scrollbars, refresh, zoom, auto-scroll, error message).
 *    A YouTube URL is shown through YouTube's embed player instead
 *    (controls/autoplay/mute/loop/start-time honored).
 *  - direct_video: a direct video URL in a native player (see DirectVideoWidget).
 * The WebView gets no popups, no multiple windows and no file or content access.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun WebsiteWidget(zone: LayoutZone) {
    val cfg = zone.widget_config ?: emptyMap()
    val mode = (cfg["display_mode"] as? String) ?: "website"
    val url = (cfg["url"] as? String)?.trim().orEmpty()
    val bg = parseColor(cfg["background"] as? String) ?: Color.Black

    // Only http and https URLs are loaded; any other scheme shows the error message.
    if (url.isBlank() || !(url.startsWith("http://") || url.startsWith("https://"))) {
        WebMessage("The embedded content could not be loaded. Check the URL and internet connection.", bg)
        return
    }
    if (mode == "direct_video") {
        DirectVideoWidget(zone, url, bg)
        return
    }

    val allowInteraction = (cfg["allow_interaction"] as? Boolean) ?: false
    val showScrollbars = (cfg["show_scrollbars"] as? Boolean) ?: false
    val autoplay = (cfg["autoplay"] as? Boolean) ?: true
    val mutedVal = (cfg["muted"] as? Boolean) ?: true
    val loopVal = (cfg["loop"] as? Boolean) ?: true
    val controlsVal = (cfg["controls"] as? Boolean) ?: true
    val startTimeVal = (cfg["start_time"] as? Number)?.toInt() ?: 0
    val refreshMinutes = (cfg["refresh_interval"] as? Number)?.toInt() ?: 0
    val fit = (cfg["fit"] as? String) ?: "fit"
    // "native" turns off overview mode so the page is not zoomed out to fit the zone.
    val nativeScroll = fit == "native"
    // page_zoom: percent, 100 = unchanged, clamped to 10..500.
    // viewport_width: a CSS width to fit into the zone; null when absent or not positive.
    // Both only feed the initial scale in the update step below.
    val pageZoom = (((cfg["page_zoom"] as? Number)?.toInt()) ?: 100).coerceIn(10, 500)
    val viewportWidthPx = (cfg["viewport_width"] as? Number)?.toInt()?.takeIf { it > 0 }
    // user_agent_mode: the user agent is only overridden when userAgentFor returns one.
    val customUa = userAgentFor(cfg["user_agent_mode"] as? String)
    // AUTO-SCROLL: initial scroll offset in px; 0 = page top.
    val initialScroll = (((cfg["initial_scroll_position"] as? Number)?.toInt()) ?: 0).coerceAtLeast(0)
    // AUTO-SCROLL: direction, end behavior (restart | stop | reverse),
    // plus optional start/end delays (0 = immediate).
    val autoScrollDir = (cfg["auto_scroll_direction"] as? String) ?: "down"
    val autoScrollEnd = (cfg["auto_scroll_end_behavior"] as? String) ?: "restart"
    val autoScrollStartDelayMs = (((cfg["auto_scroll_start_delay_ms"] as? Number)?.toLong()) ?: 0L).coerceAtLeast(0L)
    val autoScrollEndPauseMs = (((cfg["auto_scroll_end_pause_ms"] as? Number)?.toLong()) ?: 0L).coerceAtLeast(0L)
    val autoScrollPps = autoScrollPps(cfg)
    val ytId = youTubeEmbedId(url)
    val ytSrc = ytId?.let { buildYouTubeEmbedSrc(it, autoplay, mutedVal, controlsVal, loopVal, startTimeVal) }

    // Keyed on url, so a new URL starts with a cleared error, view reference and load state.
    var failed by remember(url) { mutableStateOf(false) }
    var webRef by remember(url) { mutableStateOf<WebView?>(null) }
    // AUTO-SCROLL: start waits until the page has loaded.
    var pageLoaded by remember(url) { mutableStateOf(false) }
    // Pixel size of the zone, used to fit viewport_width into the zone
    // (see the update step below).
    var zonePx by remember { mutableStateOf(IntSize.Zero) }

    // Periodic full refresh when configured (0 = never). Resets the failure flag so a
    // transiently-offline site recovers on the next interval.
    if (refreshMinutes > 0) {
        LaunchedEffect(url, refreshMinutes) {
            while (isActive) {
                // The Long multiplier keeps large minute counts from overflowing Int.
                delay(refreshMinutes * 60_000L)
                // Both flags are cleared before reload, so the error message goes away and
                // auto-scroll waits for the reloaded page.
                failed = false
                pageLoaded = false
                webRef?.reload()
            }
        }
    }

    // AUTO-SCROLL: only runs when a scroll speed is configured and the zone is not a
    // YouTube embed. Scrolls by small steps; at the end applies the configured end behavior.
    if (autoScrollPps > 0f && ytSrc == null) {
        // pageLoaded is a key, so this effect restarts once the page finishes. When a refresh sets
        // it back to false, the running loop is cancelled and waits for the new load.
        LaunchedEffect(url, autoScrollPps, pageLoaded, autoScrollDir, autoScrollEnd) {
            // The loop does nothing until onPageFinished has set pageLoaded.
            if (!pageLoaded) return@LaunchedEffect
            delay(autoScrollStartDelayMs)
            // Only up and down scroll vertically; every other direction value scrolls
            // horizontally.
            val axisVertical = autoScrollDir == "down" || autoScrollDir == "up"
            // down/right scroll forward, up/left backward; "reverse" flips this at each end.
            var forward = autoScrollDir == "down" || autoScrollDir == "right"
            val tickMs = 32L
            var carry = 0f
            while (isActive) {
                delay(tickMs)
                // With no WebView left, the loop ends instead of waiting.
                val wv = webRef ?: break
                // Fractional pixels carry over between ticks. At 20 px/s each 32 ms tick adds
                // 0.64, so tick one moves 0, tick two moves 1 and keeps 0.28, giving about one
                // pixel every other tick.
                carry += autoScrollPps * (tickMs / 1000f)
                val steps = carry.toInt()
                if (steps <= 0) continue
                // Only whole pixels are taken out of carry, so slow speeds still add up to the
                // configured rate.
                carry -= steps
                val delta = if (forward) steps else -steps
                val canMove = if (axisVertical)
                    wv.canScrollVertically(if (delta > 0) 1 else -1)
                else
                    wv.canScrollHorizontally(if (delta > 0) 1 else -1)
                if (canMove) {
                    // A failing scroll ends this page's auto-scroll only.
                    val scrolled = runCatching {
                        if (axisVertical) wv.scrollBy(0, delta) else wv.scrollBy(delta, 0)
                    }
                    if (scrolled.isFailure) break
                } else {
                    // Reached this end of the page.
                    if (autoScrollEnd == "stop") return@LaunchedEffect
                    if (autoScrollEnd == "reverse") {
                        if (autoScrollEndPauseMs > 0) delay(autoScrollEndPauseMs)
                        // The next tick moves back the other way, so the page travels back and
                        // forth between its ends.
                        forward = !forward
                        continue
                    }
                    // restart: jump back to the start and keep going.
                    if (autoScrollEndPauseMs > 0) delay(autoScrollEndPauseMs)
                    val jumped = runCatching {
                        // Restart returns to 0 when scrolling forward. Backward scrolling restarts
                        // from 1_000_000, a large offset standing for the far end.
                        if (axisVertical) wv.scrollTo(0, if (forward) 0 else 1_000_000)
                        else wv.scrollTo(if (forward) 0 else 1_000_000, 0)
                    }
                    if (jumped.isFailure) break
                }
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .onSizeChanged { zonePx = it },
        contentAlignment = Alignment.TopStart
    ) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    setBackgroundColor(android.graphics.Color.BLACK)
                    isVerticalScrollBarEnabled = showScrollbars
                    isHorizontalScrollBarEnabled = showScrollbars
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // Overview mode zooms the page out to the zone; NATIVE mode
                    // keeps the page at its own scale so it can be scrolled.
                    settings.loadWithOverviewMode = !nativeScroll
                    settings.useWideViewPort = true
                    // Only override the user agent when explicitly configured.
                    customUa?.let { settings.userAgentString = it }
                    // If autoplay off, require a user gesture before media plays.
                    settings.mediaPlaybackRequiresUserGesture = !autoplay
                    // Hardening: no file:// or content:// reads from the embedded
                    // page; popups and multi-window are never honored.
                    // Cache stays default.
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.cacheMode = WebSettings.LOAD_DEFAULT
                    settings.javaScriptCanOpenWindowsAutomatically = false
                    settings.setSupportMultipleWindows(false)
                    webViewClient = object : WebViewClient() {
                        override fun onReceivedError(
                            view: WebView, request: WebResourceRequest, error: WebResourceError
                        ) {
                            // Only a main-frame error hides the page; failing images, scripts or
                            // frames are ignored.
                            if (request.isForMainFrame) failed = true
                        }
                        override fun onPageFinished(view: WebView, url: String) {
                            pageLoaded = true
                            // AUTO-SCROLL: jump to the configured initial position,
                            // then the scroll loop (gated on pageLoaded) takes over.
                            // Guarded so a WebView that died while loading can't crash.
                            runCatching {
                                if (initialScroll > 0) {
                                    // Initial scroll uses the same axis as the scroll direction.
                                    // Any value other than left or right scrolls vertically.
                                    if (autoScrollDir == "up" || autoScrollDir == "left") {
                                        if (autoScrollDir == "up") view.scrollTo(0, initialScroll)
                                        else view.scrollTo(initialScroll, 0)
                                    } else {
                                        if (autoScrollDir == "right") view.scrollTo(initialScroll, 0)
                                        else view.scrollTo(0, initialScroll)
                                    }
                                }
                            }
                        }
                    }
                    if (!allowInteraction) {
                        // No input pass-through: an embedded page isn't navigable.
                        setOnTouchListener { _, _ -> true }
                    }
                    if (ytSrc != null) {
                        // YouTube embed: load the player wrapper with a youtube.com base URL.
                        loadDataWithBaseURL("https://www.youtube.com", youTubeWrapperHtml(ytSrc, bg), "text/html", "utf-8", null)
                    } else {
                        loadUrl(url)
                    }
                    // The effects above reach the view only through webRef, so it is set once the
                    // view is configured.
                    webRef = this
                }
            },
            onRelease = { wv ->
                // Full cleanup: stop loading, unload, pause, detach and destroy so
                // no page keeps playing or leaks the WebView. Guarded — releasing
                // a WebView whose renderer already died must not crash.
                runCatching {
                    wv.stopLoading()
                    // Loading a blank page before destroy stops any audio or video still playing.
                    wv.loadUrl("about:blank")
                    wv.onPause()
                    wv.removeAllViews()
                    wv.destroy()
                }
            },
            update = { v ->
                // Initial scale: with a viewport_width and a known zone width, fit
                // that width into the zone times page_zoom (clamped to 1..1000);
                // otherwise page_zoom alone when it isn't 100; otherwise
                // WebView's default. Guarded.
                if (ytSrc == null) {
                    val fitScale = when {
                        // A viewport_width of 1280 in a zone 1920 px wide at page_zoom 100 gives
                        // 1920 / 1280 × 100 = 150, so the page is shown at 150 %.
                        viewportWidthPx != null && zonePx.width > 0 ->
                            (zonePx.width.toFloat() / viewportWidthPx.toFloat() * pageZoom.toFloat())
                                .toInt().coerceIn(1, 1000)
                        pageZoom != 100 -> pageZoom
                        else -> 0
                    }
                    // 0 means no scale is set and WebView keeps its own default.
                    if (fitScale > 0) {
                        runCatching { v.setInitialScale(fitScale) }
                    }
                }
                // Only (re)load real URLs into the web view; a YouTube embed
                // loads its wrapper once and must not be reloaded as the raw
                // YouTube URL.
                if (ytSrc == null && v.url != url && !failed) v.loadUrl(url)
            },
        )
        // Drawn after the WebView inside the Box, so the message covers the page.
        if (failed) {
            WebMessage("The embedded content could not be loaded. Check the URL and internet connection.", bg)
        }
    }
}
