package com.dravotec.display.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import com.dravotec.display.player.api.models.LayoutPayload
import com.dravotec.display.player.api.models.LayoutZone
import com.dravotec.display.player.api.models.PlaylistMedia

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
