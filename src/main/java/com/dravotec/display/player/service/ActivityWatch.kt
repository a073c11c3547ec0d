package com.dravotec.display.player.service

/**
 * Process-wide record of whether the player activity is visible. MainActivity sets it in
 * onStart/onStop; [PlayerService] reads it to decide when to bring the player back to the front.
 */
object ActivityWatch {
    // Written on the main thread; volatile so a read from any other thread sees the latest value.
    @Volatile
    private var activityVisible: Boolean = false

    fun setVisible(visible: Boolean) {
        activityVisible = visible
    }

    fun isVisible(): Boolean = activityVisible
}
