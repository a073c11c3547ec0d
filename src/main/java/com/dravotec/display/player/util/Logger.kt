package com.dravotec.display.player.util

import android.util.Log

/** Writes to Android's log under one [tag]. */
class Logger(private val tag: String) {
    fun info(message: String) {
        Log.i(tag, message)
    }

    fun warn(message: String) {
        Log.w(tag, message)
    }
}
