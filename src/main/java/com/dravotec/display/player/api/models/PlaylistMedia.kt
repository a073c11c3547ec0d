/*
 * Represents one media file in a flat playlist, with its URL, checksum, size and transition.
 */
package com.dravotec.display.player.api.models

import com.squareup.moshi.JsonClass

/**
 * A missing file_size key reads as 0.
 */
@JsonClass(generateAdapter = true)
data class PlaylistMedia(
    val id: Long,
    val type: String,
    val url: String,
    val duration: Int?,
    val sort_order: Int = 0,
    val checksum: String?,
    val file_size: Long = 0,
    val transition: TransitionInfo? = null
)
