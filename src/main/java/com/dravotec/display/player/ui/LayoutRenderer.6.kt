package com.dravotec.display.player.ui

import android.net.Uri
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.dravotec.display.player.api.models.LayoutZone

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
