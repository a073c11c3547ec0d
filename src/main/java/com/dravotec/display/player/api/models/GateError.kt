package com.dravotec.display.player.api.models

import com.squareup.moshi.JsonClass

// ------------------------------------------------------------------ playback gate

/** Rejection body carrying a [reason] code and an optional [message]. */
@JsonClass(generateAdapter = true)
data class GateError(

    val success: Boolean = false,

    val reason: String? = null,

    val message: String? = null,

    )
