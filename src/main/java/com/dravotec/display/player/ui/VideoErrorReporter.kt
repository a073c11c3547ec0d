package com.dravotec.display.player.ui

/** Reports a video playback error. */
private class VideoErrorReporter(
    private val onMediaFailure: (String) -> Unit,
) : () -> Unit {
    /**
     * Fixed message lets onMediaFailure tell video failures apart from image ones.
     */
    override fun invoke(): Unit = onMediaFailure("Video playback error")
}
