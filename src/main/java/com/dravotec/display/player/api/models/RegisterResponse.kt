/*
 * Moshi-parsed reply: a success flag plus device, token, time and message, each nullable.
 */
package com.dravotec.display.player.api.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RegisterResponse(
    val success: Boolean,
    val device: DeviceSummary?,
    val token: String?,
    val server_time: String?,
    val message: String?
)
