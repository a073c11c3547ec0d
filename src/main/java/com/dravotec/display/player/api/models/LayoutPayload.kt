/*
 * Layout decoded by Moshi, holding a canvas size that defaults to 1920 by 1080 and a list of zones
 * that defaults to empty.
 */
package com.dravotec.display.player.api.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LayoutPayload(
    val id: Long,
    val name: String?,
    val orientation: String?,
    val canvas_width: Int = 1920,
    val canvas_height: Int = 1080,
    val background: String?,
    val version: Int = 0,
    val zones: List<LayoutZone> = emptyList()
)
