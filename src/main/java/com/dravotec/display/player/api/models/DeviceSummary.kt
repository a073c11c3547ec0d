package com.dravotec.display.player.api.models

import com.squareup.moshi.JsonClass

/** Current status for this screen. */
@JsonClass(generateAdapter = true)
data class DeviceSummary(

    val device_code: String,

    val device_name: String?,

    val status: String,

)
