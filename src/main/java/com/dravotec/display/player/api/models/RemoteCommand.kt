/*
 * Moshi model with id and command; an absent payload defaults to null.
 */
package com.dravotec.display.player.api.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteCommand(
    val id: Long,
    val command: String,
    val payload: Map<String, Any>? = null
)
