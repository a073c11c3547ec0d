/*
 * Moshi result of posting events; inserted falls back to 0 when absent.
 */
package com.dravotec.display.player.api.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceEventResponse(
    val success: Boolean,
    val inserted: Int = 0,
    val message: String? = null,
)
