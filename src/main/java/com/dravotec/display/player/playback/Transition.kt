package com.dravotec.display.player.playback

import com.dravotec.display.player.api.models.TransitionInfo

/**
 * Resolved configuration for one boundary or item. A null `transition_in`
 * is modelled as id "cut" rather than null.
 */
data class Transition(
    val id: String = "cut",
    val durationMs: Int = 500,
    val easing: String = "ease_in_out"
) {
    companion object {
        /**
         * CUT has 0 ms, which is below the 100 ms floor the two resolvers clamp to, so they never
         * return it.
         */
        val CUT = Transition(id = "cut", durationMs = 0, easing = "ease_in_out")

        /** Resolve from a [TransitionInfo] payload, applying defaults. */
        fun fromInfo(info: TransitionInfo?): Transition {
            // A null payload gets the plain defaults: cut, 500 ms.
            if (info == null) return Transition()
            return Transition(
                id = info.transition_in ?: "cut",
                durationMs = (info.transition_duration_ms ?: 500).coerceIn(100, 5000),
                easing = info.transition_easing ?: "ease_in_out"
            )
        }

        /** Resolve from a playlist's `transition_to_next` settings (multi-playlist rotation). */
        fun fromPlaylistToNext(id: String?, durationMs: Int?, easing: String?): Transition =
            Transition(
                id = id ?: "cut",
                durationMs = (durationMs ?: 500).coerceIn(100, 5000),
                easing = easing ?: "ease_in_out"
            )
    }
}
