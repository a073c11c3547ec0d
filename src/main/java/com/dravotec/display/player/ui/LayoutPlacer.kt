/*
 * Serves as the placement block of a custom layout, putting each already-measured child at its
 * stored x and y offset; the zone in each triple goes unused here.
 */
package com.dravotec.display.player.ui

import androidx.compose.ui.layout.Placeable
import com.dravotec.display.player.api.models.LayoutZone

internal class LayoutPlacer(
    private val placeables: List<Triple<Placeable, LayoutZone, Pair<Int, Int>>>,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        placeables.forEach { (placeable, _, pos) ->
            with(scope) { placeable.place(pos.first, pos.second) }
        }
    }
}
