/*
 * Moshi model of four optional transition settings; any key missing from JSON becomes null.
 */
package com.dravotec.display.player.api.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TransitionInfo(
    val transition_in: String? = null,
    val transition_out: String? = null,
    val transition_duration_ms: Int? = null,
    val transition_easing: String? = null
)
