package com.dravotec.display.player.screenshot

/**
 * A source of screenshots of what the player currently shows. The visible activity registers
 * one with [ScreenshotRegistry].
 */
interface ScreenshotCapturer {
    /** JPEG bytes at [quality] (0–100), or null when nothing can be captured right now. */
    suspend fun captureJpeg(quality: Int = 80): ByteArray?
}
