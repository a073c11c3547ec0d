package com.dravotec.display.player.viewmodel

import com.dravotec.display.player.playback.PlayItem

/** The player's top-level screen state. */
sealed interface PlayerScreen {
    /** Starting up, before any other state is known. */
    data object Booting : PlayerScreen

    /** The device still needs to be set up. */
    data object Setup : PlayerScreen

    /** Nothing to show yet. */
    data object Waiting : PlayerScreen

    /** This screen has been disabled. [reason] is shown when set. */
    data class Disabled(val reason: String? = null) : PlayerScreen

    /** An update is running; [progress] is null when unknown. */
    data class Updating(
        val versionName: String?,
        val stage: String,
        val progress: Float? = null,
    ) : PlayerScreen

    /** Showing media. [sequence] is the items in play order and [cursor]
     *  the current position. [restarts] counts the stall watchdog's rebuilds, so a rebuild at
     *  the same cursor is still a new state. */
    data class Playing(val sequence: List<PlayItem>, val cursor: Int, val restarts: Int = 0) : PlayerScreen
}
