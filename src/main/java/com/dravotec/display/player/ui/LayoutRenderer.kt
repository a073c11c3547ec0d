package com.dravotec.display.player.ui

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.dravotec.display.player.api.models.LayoutPayload
import com.dravotec.display.player.api.models.LayoutZone
import com.dravotec.display.player.api.models.PlaylistMedia
import com.dravotec.display.player.cache.MediaCache
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Renders a [LayoutPayload] — an absolute-positioned canvas of zones.
 * Each zone is placed at (x%, y%) with dimensions (w%, h%) of the available space.
 */
@Composable
fun LayoutRenderer(layout: LayoutPayload) {
    // Sorting is cached per id and version, so zones changed without a version change keep the old
    // order.
    val sortedZones = remember(layout.id, layout.version) {
        // sortedBy is stable: higher z_order is placed later and draws on top, and equal z_order
        // keeps payload order.
        layout.zones.sortedBy { it.z_order }
    }
    val bg = parseColor(layout.background) ?: Color.Black

    Layout(
        content = { sortedZones.forEach { Box(Modifier.fillMaxSize()) { ZoneWidget(it) } } },
        modifier = Modifier.fillMaxSize().background(bg),
        measurePolicy = object : MeasurePolicy {
            override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
                val totalW = constraints.maxWidth
                val totalH = constraints.maxHeight

                // Indexes line up with sortedZones only because content emits exactly one Box per
                // zone in the same order; filtering or reordering content breaks the zone lookup.
                val placed = measurables.mapIndexed { index, measurable ->
                    val zone = sortedZones[index]
                    // Percent of the parent, e.g. w=25 on 1920px gives 480px; rounding down to 0
                    // is raised to 1px.
                    val zoneW = (totalW * (zone.w / 100.0)).toInt().coerceAtLeast(1)
                    val zoneH = (totalH * (zone.h / 100.0)).toInt().coerceAtLeast(1)
                    val placeable = measurable.measure(
                        constraints.copy(
                            minWidth = zoneW, maxWidth = zoneW,
                            minHeight = zoneH, maxHeight = zoneH
                        )
                    )
                    // Offsets are truncated and not clamped, e.g. x=50 on 1920px gives 960.
                    val x = (totalW * (zone.x / 100.0)).toInt()
                    val y = (totalH * (zone.y / 100.0)).toInt()
                    Triple(placeable, zone, x to y)
                }

                return layout(totalW, totalH) {
                    placed.forEach { (placeable, _, offset) ->
                        placeable.placeRelative(offset.first, offset.second)
                    }
                }
            }
        }
    )
}

@Composable
private fun ZoneWidget(zone: LayoutZone) {
    // Unknown types show a placeholder labelled with the raw type string.
    when (zone.widget_type) {
        "image" -> ImageWidget(zone)
        "video" -> VideoWidget(zone)
        "text" -> TextWidget(zone)
        "clock" -> ClockWidget(zone)
        "iframe_embed", "iframe_video", "iframe_map", "website" -> WebsiteWidget(zone)

        "qr" -> PlaceholderWidget("QR Code", zone.widget_config)
        "menu_board" -> PlaceholderWidget("Menu Board", zone.widget_config)
        "weather" -> PlaceholderWidget("Weather", zone.widget_config)
        else -> PlaceholderWidget(zone.widget_type, zone.widget_config)
    }
}

/** Extract PlaylistMedia from widget_config. Returns null if no "media" key. */
private fun zoneMedia(zone: LayoutZone): PlaylistMedia? {
    @Suppress("UNCHECKED_CAST")
    val cfg = zone.widget_config ?: return null
    // Any missing or mistyped url, type or id yields null; duration stays optional and file_size
    // defaults to 0.
    val m = cfg["media"] as? Map<String, Any?> ?: return null
    val url = m["url"] as? String ?: return null
    val type = m["type"] as? String ?: return null
    // id may arrive as any Number, so fractional values are truncated.
    val id = (m["id"] as? Number)?.toLong() ?: return null
    return PlaylistMedia(
        id,
        type,
        url,
        (m["duration"] as? Number)?.toInt(),
        0,
        m["checksum"] as? String,
        (m["file_size"] as? Number)?.toLong() ?: 0L
    )
}

private const val UA_DESKTOP = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
private const val UA_MOBILE = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
private const val SCROLL_FAR = 1_000_000

private val YOUTUBE_ID_RE = Regex("^[A-Za-z0-9_-]{11}$")
private const val YOUTUBE_BASE_URL = "https://www.youtube.com"

/**
 * Image zone widget: shows a locally cached copy of the zone's media when one can be
 * resolved, otherwise loads it from its URL. Without media it shows a placeholder.
 */
@Composable
private fun ImageWidget(zone: LayoutZone) {
    val media = zoneMedia(zone)
    if (media == null) {
        PlaceholderWidget("Image", zone.widget_config)
        return
    }

    val context = LocalContext.current
    // Keyed by id and checksum so that new media or a changed checksum resets the path to null,
    // and the previous image is not shown while the new one resolves.
    var localPath by remember(media.id, media.checksum) { mutableStateOf<String?>(null) }

    LaunchedEffect(media.id, media.checksum) {
        val file = MediaCache(context.applicationContext).resolve(media)
        // If no cached file resolves, the remote URL is loaded instead.
        localPath = file?.absolutePath ?: media.url
    }

    val cfg = zone.widget_config ?: emptyMap()
    val fit = cfg["fit"] as? String ?: "cover"
    // A missing or unknown fit falls through to Crop, the same as "cover".
    val scale = when (fit) {
        "contain" -> ContentScale.Fit
        "fill" -> ContentScale.FillBounds
        else -> ContentScale.Crop
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        val src = localPath
        // Until the effect has run, src is null and only the black box shows.
        if (src != null) {
            AsyncImage(
                model = ImageRequest.Builder(context).data(src).crossfade(180).build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = scale
            )
        }
    }
}

@Composable
private fun VideoWidget(zone: LayoutZone) {
    // Without media the widget shows a placeholder and never creates a player.
    val item = zoneMedia(zone) ?: run {
        PlaceholderWidget("Video", zone.widget_config)
        return
    }
    val context = LocalContext.current
    val cfg = zone.widget_config ?: emptyMap()
    // Missing or non-Boolean values fall back to looping, muted playback.
    val loop = cfg["loop"] as? Boolean ?: true
    val muted = cfg["muted"] as? Boolean ?: true

    // Resolve the source again whenever the media id or checksum changes: the cached file
    // if there is one, otherwise the remote URL.
    var uri by remember(item.id, item.checksum) { mutableStateOf<Uri?>(null) }
    LaunchedEffect(item.id, item.checksum) {
        val cached = MediaCache(context.applicationContext).resolve(item)
        uri = if (cached != null) Uri.fromFile(cached) else Uri.parse(item.url)
    }

    // Keyed on id, loop and muted but not checksum, so a new checksum keeps this player and only
    // reloads the source below, while changing loop or muted builds a fresh player.
    val player = remember(item.id, loop, muted) {
        ExoPlayer.Builder(context).build().apply {
            // Playback starts as soon as prepare() has a source ready.
            playWhenReady = true
            volume = if (muted) 0f else 1f
            repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        }
    }

    // Load the resolved source into the player once it is known or when it changes.
    LaunchedEffect(uri, player) {
        // The source stays null until the cache lookup finishes, so nothing is loaded or played
        // before then.
        val target = uri ?: return@LaunchedEffect
        player.setMediaItem(MediaItem.fromUri(target))
        player.prepare()
    }

    // Releases the previous player whenever the key above produces a new one, and the last one
    // when the widget leaves composition.
    DisposableEffect(player) {
        onDispose { player.release() }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                PlayerView(ctx).apply {
                    this.player = player
                    useController = false
                    // RESIZE_MODE_ZOOM (4) = cover the zone, crop the overflow.
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    // Black shutter and background behind the picture.
                    setShutterBackgroundColor(android.graphics.Color.BLACK)
                    setBackgroundColor(android.graphics.Color.BLACK)
                }
            },
            // A player remembered anew (other key) replaces the released one in the same view.
            update = { it.player = player },
        )
    }
}

/**
 * Webpage auto-scroll speed in px/sec, or 0 when disabled. "custom" reads an explicit
 * px/sec value, capped at 2000.
 */
private fun autoScrollPps(cfg: Map<String, Any?>): Float {
    val enabled = cfg["auto_scroll_enabled"] as? Boolean ?: false
    val speed = cfg["auto_scroll_speed"] as? String ?: "off"
    // When disabled, no speed value turns scrolling on.
    if (!enabled || speed == "off") return 0f
    if (speed == "custom") {
        val custom = (cfg["auto_scroll_custom_speed"] as? Number)?.toFloat() ?: 0f
        // A missing, non-numeric or non-positive custom speed means off, and 5000 is capped to
        // 2000.
        return if (custom > 0f) custom.coerceAtMost(2000f) else 0f
    }
    return when (speed) {
        "slow" -> 18f
        "medium" -> 45f
        "fast" -> 110f
        else -> 0f // unknown speeds are treated as off
    }
}

/**
 * The webpage widget's user-agent override for the "desktop"/"mobile" modes. Returns null for
 * any other mode so the WebView keeps its default UA.
 */
private fun userAgentFor(mode: String?): String? = when (mode) {
    "desktop" -> UA_DESKTOP
    "mobile" -> UA_MOBILE
    else -> null
}

/** Pull a YouTube video id out of a watch / shorts / live / v / embed / youtu.be URL. */
private fun youTubeEmbedId(raw: String): String? {
    val uri = try { Uri.parse(raw) } catch (e: Exception) { return null }
    val host = (uri.host ?: return null).lowercase().removePrefix("www.").removePrefix("m.")
    if (host != "youtube.com" && host != "youtube-nocookie.com" && host != "youtu.be") return null
    val segs = uri.pathSegments ?: emptyList()
    val id = when {
        host == "youtu.be" -> segs.firstOrNull().orEmpty()
        // A non-blank v query parameter wins over path segments, as in /watch?v=ID.
        uri.getQueryParameter("v").isNullOrBlank().not() -> uri.getQueryParameter("v").orEmpty()
        segs.size >= 2 && segs[0] in listOf("embed", "shorts", "v", "live") -> segs[1]
        else -> ""
    }
    // Only an 11-character id of letters, digits, '_' or '-' is returned, so no other text reaches
    // the embed URL or HTML.
    return if (YOUTUBE_ID_RE.matches(id)) id else null
}

/**
 * Build the YouTube IFrame embed URL from the given options. When `autoplay` is on,
 * the video is always muted.
 */
private fun buildYouTubeEmbedSrc(
    id: String,
    autoplay: Boolean,
    muted: Boolean,
    controls: Boolean,
    loop: Boolean,
    start: Int,
): String {
    // Browsers block autoplay with sound, so autoplay forces mute whatever muted says.
    val mute = if (autoplay) true else muted
    val params = mutableListOf(
        "autoplay=" + if (autoplay) "1" else "0",
        "mute=" + if (mute) "1" else "0",
        "controls=" + if (controls) "1" else "0",
        "playsinline=1",
        "enablejsapi=1",
        "rel=0",
        // origin and widget referrer passed to the embed
        "origin=$YOUTUBE_BASE_URL",
        "widget_referrer=$YOUTUBE_BASE_URL",
    )
    // The embed repeats a single video only when that video is also named as the playlist, so loop
    // adds playlist=id.
    if (loop) { params += "loop=1"; params += "playlist=$id" }
    // A start of zero or below leaves the parameter out.
    if (start > 0) params += "start=$start"
    return "$YOUTUBE_BASE_URL/embed/$id?" + params.joinToString("&")
}

/**
 * Wrap the embed in a tiny HTML document:
 *  1) A <meta name="viewport"> so the page uses the device width and the iframe fills the panel.
 *  2) A meta referrer policy of strict-origin-when-cross-origin.
 */
private fun youTubeWrapperHtml(src: String, bg: Color): String {
    // The alpha byte is dropped for CSS, e.g. ARGB 0x80FF0000 becomes "#FF0000".
    val bgHex = "#%06X".format(bg.toArgb() and 0xFFFFFF)
    return "<!DOCTYPE html><html><head>\n" +
        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1\">\n" +
        "<meta name=\"referrer\" content=\"strict-origin-when-cross-origin\">\n" +
        "<style>html,body{margin:0;padding:0;height:100%;background:$bgHex;overflow:hidden}\n" +
        "iframe{position:fixed;inset:0;width:100%;height:100%;border:0}</style></head>\n" +
        "<body><iframe src=\"$src\" allow=\"autoplay; encrypted-media; picture-in-picture; fullscreen\" allowfullscreen></iframe></body></html>"
}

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
                        // from SCROLL_FAR, a large offset standing for the far end.
                        if (axisVertical) wv.scrollTo(0, if (forward) 0 else SCROLL_FAR)
                        else wv.scrollTo(if (forward) 0 else SCROLL_FAR, 0)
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
                        loadDataWithBaseURL(YOUTUBE_BASE_URL, youTubeWrapperHtml(ytSrc, bg), "text/html", "utf-8", null)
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

@Composable
private fun DirectVideoWidget(zone: LayoutZone, url: String, bg: Color) {
    val context = LocalContext.current
    // A null config counts as empty, so every option takes its default.
    val cfg     = zone.widget_config ?: emptyMap()
    // Missing or non-Boolean values fall back to looping and autoplay.
    val loop     = cfg["loop"]     as? Boolean ?: true
    val autoplay = cfg["autoplay"] as? Boolean ?: true
    // Autoplaying video is always muted; otherwise the config decides.
    val muted    = if (autoplay) true else (cfg["muted"] as? Boolean ?: true)

    // A change in url, loop or muted builds a new player, and the DisposableEffect keyed on it
    // releases the old one.
    val player = remember(url, loop, muted) {
        ExoPlayer.Builder(context).build().apply {
            playWhenReady = autoplay
            volume        = if (muted) 0f else 1f
            repeatMode    = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            setMediaItem(MediaItem.fromUri(Uri.parse(url)))
            prepare()
        }
    }
    // Releases the player when the composable leaves or when a new player replaces it, so each
    // rebuilt instance frees its resources.
    DisposableEffect(player) { onDispose { player.release() } }

    Box(Modifier.fillMaxSize().background(bg), contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory  = { ctx ->
                PlayerView(ctx).apply {
                    this.player            = player
                    // Playback controls stay hidden unless the config sets them to true.
                    useController          = cfg["controls"] as? Boolean ?: false
                    resizeMode             = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    // The black shutter shows until the first frame renders, and fills the bars
                    // that RESIZE_MODE_FIT leaves around the video.
                    setShutterBackgroundColor(android.graphics.Color.BLACK)
                    setBackgroundColor(android.graphics.Color.BLACK)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

// State accessors used by WebsiteWidget.

private fun readFailed(failed: MutableState<Boolean>): Boolean = failed.value

/**
 * Writing this state recomposes anything that reads it.
 */
internal fun writeFailed(failed: MutableState<Boolean>, value: Boolean) {
    failed.value = value
}

private fun readWebRef(webRef: MutableState<WebView?>): WebView? = webRef.value

private fun writeWebRef(webRef: MutableState<WebView?>, value: WebView?) {
    webRef.value = value
}

private fun readPageLoaded(pageLoaded: MutableState<Boolean>): Boolean = pageLoaded.value

internal fun writePageLoaded(pageLoaded: MutableState<Boolean>, value: Boolean) {
    pageLoaded.value = value
}

private fun readZonePx(zonePx: MutableState<IntSize>): IntSize = zonePx.value

private fun writeZonePx(zonePx: MutableState<IntSize>, value: IntSize) {
    zonePx.value = value
}

// Centered, dimmed message drawn over a solid background.
@Composable
private fun WebMessage(text: String, bg: Color) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .padding(12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White.copy(alpha = 0.75f),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}

// Text zone configured by widget_config: content, font_size, weight, align and color,
// with defaults for missing or mistyped values.
@Composable
private fun TextWidget(zone: LayoutZone) {
    // A null config yields every default.
    val cfg = zone.widget_config ?: emptyMap<String, Any>()

    val content = cfg["content"] as? String ?: ""
    // Number covers both integer and decimal JSON values, so 36 and 36.0 both give 36f; a string
    // such as "36" falls back to 48f.
    val fontSize = (cfg["font_size"] as? Number)?.toFloat() ?: 48f
    // FontWeight accepts only 1..1000 and throws otherwise, so the weight value must stay in that
    // range.
    val weight = (cfg["weight"] as? Number)?.toInt() ?: 700
    val align = cfg["align"] as? String ?: "center"
    val color = cfg["color"] as? String ?: "#FFFFFF"

    // Only "left" and "right" change the placement; any other value, including a different case,
    // centers.
    val contentAlignment = when (align) {
        "left" -> Alignment.CenterStart
        "right" -> Alignment.CenterEnd
        else -> Alignment.Center
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = contentAlignment
    ) {
        // An unparseable color draws white.
        Text(
            text = content,
            color = parseColor(color) ?: Color.White,
            fontSize = fontSize.sp,
            fontWeight = FontWeight(weight),
            textAlign = when (align) {
                "left" -> TextAlign.Start
                "right" -> TextAlign.End
                else -> TextAlign.Center
            },
            modifier = Modifier.padding(horizontal = 8.dp)
        )
    }
}

@Composable
private fun ClockWidget(zone: LayoutZone) {
    var now by remember { mutableStateOf(Date()) }
    // Tick once per second while the zone is shown.
    LaunchedEffect(zone.id) {
        // The loop runs until this zone leaves composition or its id changes, which cancels and
        // restarts the effect.
        while (true) {
            now = Date()
            delay(1_000L)
        }
    }

    val cfg = zone.widget_config ?: emptyMap()
    // A missing or non-string "format" entry uses the default pattern.
    val format = (cfg["format"] as? String) ?: "HH:mm"
    val text = remember(now, format) {
        // A malformed "format" pattern makes SimpleDateFormat throw; falling back to "HH:mm" keeps
        // the clock showing instead of failing the composition.
        runCatching {
            SimpleDateFormat(format, Locale.getDefault()).format(now)
        }.getOrElse {
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(now)
        }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text,
            color = Color.White,
            fontSize = 96.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

@Composable
private fun PlaceholderWidget(label: String, cfg: Map<String, Any?>?) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.White.copy(0.04f))
            .border(1.dp, Color.White.copy(0.18f), RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label.uppercase(),
            color = Color.White.copy(0.85f),
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

// Accepts "#RRGGBB" (opaque) or "#AARRGGBB"; anything else yields null.
private fun parseColor(value: String?): Color? {
    if (value.isNullOrBlank()) return null
    val s = value.trim()
    if (!s.startsWith("#")) return null
    return try {
        val argb = when (s.length) {
            // A 7-character value has no alpha, so full opacity is OR'd in: "#336699" becomes
            // 0xFF336699.
            7 -> 0xFF000000L or s.substring(1).toLong(16)
            9 -> s.substring(1).toLong(16)
            else -> return null
        }
        Color(argb)
    } catch (_: NumberFormatException) { null }
}

/**
 * Extract all renderable media entries across the given layouts.
 */
fun collectLayoutMedia(layouts: List<LayoutPayload>?): List<PlaylistMedia> {
    if (layouts.isNullOrEmpty()) return emptyList()
    val out = mutableListOf<PlaylistMedia>()
    for (layout in layouts) {
        for (z in layout.zones) {
            // Zones for which zoneMedia returns null are skipped; order follows layouts, then
            // zones within each.
            zoneMedia(z)?.let { out += it }
        }
    }
    return out
}
