package com.dravotec.display.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dravotec.display.player.api.models.LayoutPayload
import com.dravotec.display.player.api.models.LayoutZone
import com.dravotec.display.player.api.models.PlaylistMedia
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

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
            color = androidx.compose.ui.graphics.Color.White,
            fontSize = 96.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold,
        )
    }
}

@Composable
private fun PlaceholderWidget(label: String, cfg: Map<String, Any?>) {
    Box(
        Modifier
            .fillMaxSize()
            .background(androidx.compose.ui.graphics.Color.White.copy(0.04f))
            .border(1.dp, androidx.compose.ui.graphics.Color.White.copy(0.18f), RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label.uppercase(),
            color = androidx.compose.ui.graphics.Color.White.copy(0.85f),
            fontSize = 12.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold,
        )
    }
}

// Accepts "#RRGGBB" (opaque) or "#AARRGGBB"; anything else yields null.
private fun parseColor(value: String?): androidx.compose.ui.graphics.Color? {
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
        androidx.compose.ui.graphics.Color(argb)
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
