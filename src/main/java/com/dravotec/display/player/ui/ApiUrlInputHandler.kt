package com.dravotec.display.player.ui

import androidx.compose.runtime.MutableState

/** Updates API base URL field input. */
private class ApiUrlInputHandler(
    private val apiUrlState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Only surrounding whitespace is removed; spaces inside the URL are kept.
        apiUrlState.value = it.trim()
    }
}
