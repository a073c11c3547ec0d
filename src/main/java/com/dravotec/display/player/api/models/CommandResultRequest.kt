package com.dravotec.display.player.api.models

import com.squareup.moshi.JsonClass

/** The outcome of one remote command, reported back by its id. */
@JsonClass(generateAdapter = true)
data class CommandResultRequest(
    val command_id: Long,
    val status: String,
    val message: String?,
)
