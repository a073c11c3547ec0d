/*
 * Playlist entry decoded by Moshi, holding an optional duration and transition settings.
 */
package com.dravotec.display.player.api.models

import com.squareup.moshi.JsonClass

/**
 * A missing is_active counts as true and missing media becomes an empty list, but items defaults
 * to null, so a null items differs from an empty one.
 */
@JsonClass(generateAdapter = true)
data class PlaylistEntry(
    val id: Long,
    val name: String?,
    val sort_order: Int = 0,
    val duration_mode: String?,
    val duration_minutes: Int?,
    val version: Int = 0,
    val is_active: Boolean = true,
    val transition_to_next: String? = null,
    val transition_duration_ms: Int? = null,
    val transition_easing: String? = null,
    val media: List<PlaylistMedia> = emptyList(),
    val items: List<PlaylistItem>? = null
)
