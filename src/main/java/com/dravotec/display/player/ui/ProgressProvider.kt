/*
 * Wraps one fixed progress value as a function, returning it unchanged, including null.
 */
package com.dravotec.display.player.ui

private class ProgressProvider(
    private val progress: Float?,
) : () -> Float? {
    override fun invoke(): Float? = progress
}
