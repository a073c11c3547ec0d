package com.dravotec.display.player.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.dravotec.display.player.api.models.LayoutZone
import com.dravotec.display.player.api.models.PlaylistMedia
import com.dravotec.display.player.cache.MediaCache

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
    "desktop" -> "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) " +
        "Chrome/120.0.0.0 Safari/537.36"
    "mobile" -> "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like " +
        "Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
    else -> null
}
