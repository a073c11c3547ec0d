/*
 * Moshi heartbeat payload reporting a device's playback, storage and update state.
 */
package com.dravotec.display.player.api.models

import com.squareup.moshi.JsonClass

/**
 * Callers must pass device_code, playlist_version and app_version, though the latter two may be
 * null; every other field defaults to null.
 */
@JsonClass(generateAdapter = true)
data class HeartbeatRequest(
    val device_code: String,
    val playlist_version: Int?,
    val app_version: String?,
    val player_type: String? = null,
    val storage_used: Long? = null,
    val storage_total: Long? = null,
    val current_media_id: Long? = null,
    val current_media_name: String? = null,
    val last_sync_at: String? = null,
    val app_version_code: Int? = null,
    val update_channel: String? = null,
    val update_status: String? = null,
)
