package com.dravotec.display.player.screenshot

import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the one [ScreenshotCapturer] in use, i.e. that of the activity currently visible.
 */
object ScreenshotRegistry {
    // Installed and removed on the main thread, read from the command loop's coroutine.
    private val current = AtomicReference<ScreenshotCapturer?>(null)

    fun install(capturer: ScreenshotCapturer) {
        current.set(capturer)
    }

    /**
     * Removes [capturer] only if it is still the installed one, so an old activity's onStop
     * doesn't drop the capturer a newer activity installed in its onStart.
     */
    fun uninstall(capturer: ScreenshotCapturer) {
        current.compareAndSet(capturer, null)
    }

    fun get(): ScreenshotCapturer? = current.get()
}
