/*
 * Carries a playlist reply parsed from JSON, with a success flag, device summary, grouped and flat
 * playlists, layouts and a message.
 */
package com.dravotec.display.player.api.models

import com.squareup.moshi.JsonClass

/**
 * A missing version key defaults to 0, and a missing force_refresh key defaults to false.
 */
@JsonClass(generateAdapter = true)
data class PlaylistResponse(
    val success: Boolean,
    val device: DeviceSummary?,
    val version: Int = 0,
    val force_refresh: Boolean = false,
    val server_time: String?,
    val playlist_group: PlaylistGroup?,
    val flat_playlist: List<PlaylistMedia>?,
    val layouts: List<LayoutPayload>? = null,
    val message: String?
)
