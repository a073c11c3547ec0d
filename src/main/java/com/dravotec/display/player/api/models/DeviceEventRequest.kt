/*
 * Moshi body for one device event; only event_type is required, the rest default to null.
 */
package com.dravotec.display.player.api.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceEventRequest(
    val event_type: String,
    val message: String? = null,
    val metadata: Map<String, Any?>? = null,
    val occurred_at: String? = null,
)
