package com.dravotec.display.player.ui

import kotlinx.coroutines.delay

/** Waits the given duration, then advances. */
private suspend fun awaitThenAdvanceAgain(durationMs: Long, onAdvance: () -> Unit) {
    // A zero or negative duration returns at once; cancellation while waiting skips onAdvance.
    delay(durationMs)
    onAdvance()
}
