package com.dravotec.display.player.ui

/** Reports an image decode/load failure. */
private class ImageDecodeFailureReporter(
    private val onMediaFailure: (String) -> Unit,
) : () -> Unit {
    /**
     * Sends the same fixed message on every call; nothing is suppressed here.
     */
    override fun invoke(): Unit = onMediaFailure("Image decode/load failed")
}
