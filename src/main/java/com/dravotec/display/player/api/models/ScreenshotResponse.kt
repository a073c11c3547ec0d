/*
 * Moshi-parsed reply with success flag, optional path and optional message.
 */
package com.dravotec.display.player.api.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ScreenshotResponse(
    val success: Boolean,
    val path: String?,
    val message: String?
)
