package com.dravotec.display.player.api.models

import com.squareup.moshi.JsonClass

/** The app-update check's answer; download_url, checksum and file_size are null when unknown. */
@JsonClass(generateAdapter = true)
data class AppUpdateResponse(
    val update_available: Boolean = false,
    val force_update: Boolean = false,
    val version_name: String? = null,
    val version_code: Int? = null,
    val download_url: String? = null,
    val checksum: String? = null,
    val file_size: Long? = null,
)
