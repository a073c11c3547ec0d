/*
 * Reads the code and API URL states when invoked and passes both to the submit callback.
 */
package com.dravotec.display.player.ui

import androidx.compose.runtime.MutableState

/** Submits setup fields when the pairing code is present. */
private class SubmitSetupAction(
    private val onSubmit: (String, String) -> Unit,
    private val codeState: MutableState<String>,
    private val apiUrlState: MutableState<String>,
) : () -> Unit {
    override fun invoke(): Unit {
        // A code of only spaces counts as blank, and the URL is never checked.
        if (codeState.value.isNotBlank()) {
            onSubmit(codeState.value, apiUrlState.value)
        }
    }
}
