/*
 * Models a playlist group parsed from JSON, with its playback mode, default transition settings
 * and playlist entries.
 */
package com.dravotec.display.player.api.models

import com.squareup.moshi.JsonClass

/**
 * Moshi generates this adapter, and a missing playlists key yields an empty list.
 */
@JsonClass(generateAdapter = true)
data class PlaylistGroup(
    val id: Long?,
    val name: String?,
    val playback_mode: String?,
    val default_playlist_transition: String? = null,
    val default_playlist_transition_duration_ms: Int? = null,
    val default_playlist_transition_easing: String? = null,
    val playlists: List<PlaylistEntry> = emptyList()
)
