package com.dravotec.display.player.viewmodel

/** One reading of the player's state for the diagnostics overlay. */
data class Diagnostics(
    val appVersion: String,
    val deviceCode: String?,
    val deviceName: String?,
    val tokenStatus: String,
    val playlistVersion: Int,
    val lastSync: String?,
    val lastHeartbeat: String?,
    val online: Boolean,
    val cachedMediaCount: Int,
    val cachedMediaBytes: Long,
    val currentMedia: String?,
    val apiBaseUrl: String,
    val lastError: String?,
    val lastCommand: String?,
    val lastCommandResult: String?,
)
