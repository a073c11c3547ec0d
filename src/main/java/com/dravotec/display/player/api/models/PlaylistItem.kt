/*
 * Describes one playlist entry parsed from JSON, where item_type is required and the media,
 * template and transition fields are optional.
 */
package com.dravotec.display.player.api.models

import com.squareup.moshi.JsonClass

/**
 * Keys absent from the JSON take the declared defaults, so sort_order becomes 0 and the rest
 * become null.
 */
@JsonClass(generateAdapter = true)
data class PlaylistItem(
    val item_type: String,
    val sort_order: Int = 0,
    val duration: Int? = null,
    val media_id: Long? = null,
    val type: String? = null,
    val url: String? = null,
    val checksum: String? = null,
    val file_size: Long? = null,
    val template_id: Long? = null,
    val transition: TransitionInfo? = null
)
