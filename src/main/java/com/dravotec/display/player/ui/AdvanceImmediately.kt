package com.dravotec.display.player.ui

/** Advances without waiting. */
private suspend fun advanceImmediately(onAdvance: () -> Unit) {
    // Declared suspend but never suspends; onAdvance runs at once on the caller.
    onAdvance()
}
