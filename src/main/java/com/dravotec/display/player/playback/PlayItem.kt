package com.dravotec.display.player.playback

import com.dravotec.display.player.api.models.LayoutPayload
import com.dravotec.display.player.api.models.PlaylistMedia

/**
 * One playback unit in the rotation: either a single media item or a
 * template layout.
 */
sealed interface PlayItem {
    /** Transition into this item. */
    val transition: Transition

    /**
     * Optional override for this item's outgoing transition at a run
     * boundary; null when there is none.
     */
    val boundary: Transition?

    data class Media(
        val content: PlaylistMedia,
        override val transition: Transition,
        override val boundary: Transition? = null,
    ) : PlayItem

    /**
     * PlayItem is sealed, so a new variant must be handled by every exhaustive when over it. A
     * template carries its own templateId and duration.
     */
    data class Template(
        val layout: LayoutPayload,
        val templateId: Long,
        /** Display duration in seconds. */
        val durationSec: Int,
        override val transition: Transition,
        override val boundary: Transition? = null,
    ) : PlayItem
}
