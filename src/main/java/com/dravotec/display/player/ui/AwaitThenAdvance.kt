package com.dravotec.display.player.ui

import kotlinx.coroutines.delay

/** Waits the given duration, then advances. */
private suspend fun awaitThenAdvance(durationMs: Long, onAdvance: () -> Unit) {
    // If the coroutine is cancelled during this wait, onAdvance never runs.
    delay(durationMs)
    onAdvance()
}
