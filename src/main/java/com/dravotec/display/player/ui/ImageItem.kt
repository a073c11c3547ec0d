package com.dravotec.display.player.ui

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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.dravotec.display.player.api.models.PlaylistMedia
import com.dravotec.display.player.cache.MediaCache

/**
 * Renders an image. It resolves a local file first ([MediaCache.resolve]) and
 * loads it via Coil, falling back to the media URL while no local file is known.
 * If resolution fails or the image can't be loaded it calls [onError].
 */
@Composable
fun ImageItem(
    media: PlaylistMedia,
    onError: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on media.id so a new item starts with no path instead of showing the previous item's
    // file.
    var localPath by remember(media.id) { mutableStateOf<String?>(null) }

    // Re-runs when the id or checksum changes, so a changed file under the same id is resolved
    // again.
    LaunchedEffect(media.id, media.checksum) {
        val cache = MediaCache(context.applicationContext)
        val file = cache.resolve(media)
        localPath = file?.absolutePath
        if (file == null) onError() // resolve null = not available -> skip & report
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // Until resolve finishes, or if it returns null, the remote URL is loaded; a resolved path
        // changes the request and reloads from disk.
        val src = localPath ?: media.url // fallback: direct URL
        val request = ImageRequest.Builder(context)
            .data(src)
            .crossfade(220)
            .build()
        AsyncImage(
            model = request,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxSize(),
            onError = { onError() },
        )
    }
}
