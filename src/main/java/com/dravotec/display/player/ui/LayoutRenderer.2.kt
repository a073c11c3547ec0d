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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.dravotec.display.player.api.models.LayoutZone
import com.dravotec.display.player.cache.MediaCache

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
