/*
 * Shows one video by first working out where to read it from, then handing that URI to an
 * ExoPlayer that lives as long as the item's id stays the same. The URI starts null and is filled
 * in by a coroutine, so the player gets its media item only once that lookup finishes. A
 * DisposableEffect releases the player when the item leaves composition, and a PlayerView hosted
 * in AndroidView draws it.
 */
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.dravotec.display.player.api.models.PlaylistMedia
import com.dravotec.display.player.cache.MediaCache

/**
 * Plays one playlist video full-screen: the cached file when [MediaCache.resolve] has one,
 * otherwise its URL. Calls [onEnded] when playback ends and [onFailed] on a player error.
 */
@Composable
fun VideoItem(
    media: PlaylistMedia,
    onEnded: () -> Unit,
    onFailed: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on id and checksum, so new content under the same id goes back to null and is looked
    // up again.
    var uri by remember(media.id, media.checksum) { mutableStateOf<Uri?>(null) }
    LaunchedEffect(media.id, media.checksum) {
        val file = MediaCache(context.applicationContext).resolve(media)
        // Without a cached file the video streams from its URL.
        uri = if (file != null) Uri.fromFile(file) else Uri.parse(media.url)
    }

    // The listener outlives recompositions, so it calls the latest callbacks.
    val ended by rememberUpdatedState(onEnded)
    val failed by rememberUpdatedState(onFailed)
    // Keyed on id alone: a checksum change keeps this player, and only the effect below swaps its
    // media item.
    val player = remember(media.id) {
        ExoPlayer.Builder(context).build().apply {
            playWhenReady = true
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) ended()
                }

                override fun onPlayerError(error: PlaybackException) = failed()
            })
        }
    }

    // Does nothing while the URI is null; once it is set, the item is loaded and starts on its own
    // because playWhenReady is already true.
    LaunchedEffect(uri, player) {
        val target = uri ?: return@LaunchedEffect
        player.setMediaItem(MediaItem.fromUri(target))
        player.prepare()
    }

    // Releases the player when the item leaves the screen.
    DisposableEffect(player) { VideoWidgetDisposable(player) }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                PlayerView(ctx).apply {
                    this.player = player
                    useController = false
                    // FIT keeps the aspect ratio, leaving black bars around the video.
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    setShutterBackgroundColor(android.graphics.Color.BLACK)
                }
            },
            // A player remembered anew (other key) replaces the released one in the same view.
            update = { it.player = player },
        )
    }
}
