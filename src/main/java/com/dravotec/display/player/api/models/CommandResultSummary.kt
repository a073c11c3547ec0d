/*
 * Moshi model pairing a numeric id with a status string.
 */
package com.dravotec.display.player.api.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CommandResultSummary(val id: Long, val status: String)
