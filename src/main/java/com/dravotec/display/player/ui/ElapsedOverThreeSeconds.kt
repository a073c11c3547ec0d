package com.dravotec.display.player.ui

/** True when more than three seconds have passed between the given timestamp and [now]. */
internal class ElapsedOverThreeSeconds(
    private val now: Long,
) : (Long) -> Boolean {
    /**
     * Strictly greater: with now = 10_000, a timestamp of 7_000 gives false, 6_999 true.
     */
    override fun invoke(it: Long): Boolean = (now - it) > 3_000L
}
