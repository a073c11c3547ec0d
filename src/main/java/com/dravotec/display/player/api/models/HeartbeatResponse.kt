/*
 * Heartbeat reply decoded by a generated Moshi adapter; a missing refresh_required or commands
 * becomes false or an empty list.
 */
package com.dravotec.display.player.api.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HeartbeatResponse(
    val success: Boolean,
    val refresh_required: Boolean = false,
    val commands: List<RemoteCommand> = emptyList(),
    val server_time: String?,
    val message: String?
)
