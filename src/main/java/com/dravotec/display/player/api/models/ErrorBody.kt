package com.dravotec.display.player.api.models

import com.squareup.moshi.JsonClass

// ------------------------------------------------------------------ error body

/** Failure envelope: `{ "success": false, "message": "…" }`. */
@JsonClass(generateAdapter = true)
data class ErrorBody(
    val success: Boolean = false,

    val message: String?,

    )
