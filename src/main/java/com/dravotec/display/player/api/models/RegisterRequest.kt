/*
 * Moshi-serializable body carrying a device code and optional app version.
 */
package com.dravotec.display.player.api.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RegisterRequest(
    val device_code: String,
    val app_version: String?
)
