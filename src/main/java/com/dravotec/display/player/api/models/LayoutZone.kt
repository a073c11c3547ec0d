/*
 * Layout zone decoded by Moshi; when absent, x, y, w and h default to 0, 0, 100 and 100, while
 * widget_type has no default.
 */
package com.dravotec.display.player.api.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LayoutZone(
    val id: Long,
    val name: String?,
    val x: Double = 0.0,
    val y: Double = 0.0,
    val w: Double = 100.0,
    val h: Double = 100.0,
    val z_order: Int = 0,
    val widget_type: String,
    val widget_config: Map<String, Any>? = null
)
