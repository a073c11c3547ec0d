/*
 * Stores each pairing code field edit in a shared mutable state.
 */
package com.dravotec.display.player.ui

import androidx.compose.runtime.MutableState

/** Updates pairing code field input. */
private class CodeInputHandler(
    private val codeState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Trimming removes surrounding whitespace, so " AB12 " becomes "AB12".
        codeState.value = it.trim()
    }
}
