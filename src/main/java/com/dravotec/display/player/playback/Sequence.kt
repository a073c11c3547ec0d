package com.dravotec.display.player.playback

import com.dravotec.display.player.api.models.LayoutPayload
import com.dravotec.display.player.api.models.PlaylistEntry
import com.dravotec.display.player.api.models.PlaylistItem
import com.dravotec.display.player.api.models.PlaylistMedia
import com.dravotec.display.player.api.models.PlaylistResponse
import com.dravotec.display.player.util.Logger

/**
 * Resolve a playlist payload into an ordered list of [PlayItem]s.
 *
 *  Preferred: walk `playlist_group.playlists` sorted by sort_order. For each
 *             playlist, walk its `items` (or `media`) sorted by sort_order.
 *
 *  Fallback:  flat_playlist sorted by sort_order.
 *
 *  Templates whose `template_id` is missing from `layouts[]` are skipped with
 *  a warning rather than crashing the loop.
 */
object Sequence {
    private val logger = Logger("Sequence")

    fun build(payload: PlaylistResponse?): List<PlayItem> {
        if (payload == null) return emptyList()
        // If two layouts share an id, associateBy keeps the last one.
        val layoutsById = payload.layouts?.associateBy { it.id }.orEmpty()

        // Inactive playlists are dropped before n is counted, so they never supply a boundary.
        // sortedBy is stable, so equal sort_order values keep payload order.
        val playlists = payload.playlist_group?.playlists?.filter { it.is_active }?.sortedBy { it.sort_order }
        if (!playlists.isNullOrEmpty()) {
            val items = mutableListOf<PlayItem>()
            val n = playlists.size
            playlists.forEachIndexed { i, pl ->
                // Cut at the start of THIS playlist is decided by the PREVIOUS
                // playlist (with wrap-around to the last when i == 0). Single-
                // playlist loops get no boundary.
                val boundary = if (n > 1) {
                    // With n = 3, playlist 0 takes its boundary from playlist 2, so restarting the
                    // loop uses the last playlist's transition_to_next.
                    val prev = playlists[(i - 1 + n) % n]
                    Transition.fromPlaylistToNext(
                        id = prev.transition_to_next,
                        durationMs = prev.transition_duration_ms,
                        easing = prev.transition_easing
                    )
                } else null
                items += buildPlaylist(pl, layoutsById, boundary)
            }
            // If every playlist resolved to nothing, for example because all its items were
            // skipped, fall back to flat_playlist rather than return an empty loop.
            if (items.isNotEmpty()) return items
        }

        val flat = payload.flat_playlist
        if (!flat.isNullOrEmpty()) {
            // Flat entries carry no boundary, only their own transition.
            return flat.sortedBy { it.sort_order }.map { PlayItem.Media(it, Transition.fromInfo(it.transition)) }
        }
        return emptyList()
    }

    private fun buildPlaylist(
        pl: PlaylistEntry,
        layoutsById: Map<Long, LayoutPayload>,
        boundary: Transition?
    ): List<PlayItem> {
        val out = mutableListOf<PlayItem>()
        var first = true
        val v2Items = pl.items
        // A non-empty items list wins over media. media is read only when items is null or empty.
        if (!v2Items.isNullOrEmpty()) {
            val sorted = v2Items.sortedBy { it.sort_order }
            for (item in sorted) {
                // resolveV2Item may return null if a TEMPLATE references a
                // template_id we don't have in layouts[] — those skip without
                // bumping the boundary so the first real item still gets it.
                val resolved = resolveV2Item(item, layoutsById, pl.id) ?: continue
                out += attachBoundary(resolved, if (first) boundary else null)
                first = false
            }
        } else {
            val media = pl.media.sortedBy { it.sort_order }
            for (m in media) {
                // Legacy media entries are never skipped, so the first one always carries the
                // boundary.
                out += PlayItem.Media(m, Transition.fromInfo(m.transition), if (first) boundary else null)
                first = false
            }
        }
        return out
    }

    private fun resolveV2Item(
        item: PlaylistItem,
        layoutsById: Map<Long, LayoutPayload>,
        playlistId: Long
    ): PlayItem? {
        val transition = Transition.fromInfo(item.transition)
        return if (item.item_type == "TEMPLATE") {
            val id = item.template_id
            val payload = if (id != null) layoutsById[id] else null
            if (id == null || payload == null) {
                logger.warn(
                    "Skipping TEMPLATE item in playlist=$playlistId: " +
                        "template_id=${item.template_id} not in layouts[]"
                )
                null
            } else {
                // A missing duration becomes 10, and zero or negative durations are raised to 1.
                PlayItem.Template(payload, id, (item.duration ?: 10).coerceAtLeast(1), transition)
            }
        } else {
            val url = item.url
            val mediaId = item.media_id
            // A blank url or null media_id drops only this item, and later items still play.
            if (url.isNullOrBlank() || mediaId == null) {
                logger.warn(
                    "Skipping MEDIA item in playlist=$playlistId: " +
                        "media_id=${item.media_id} url=${item.url} incomplete"
                )
                null
            } else {
                // A missing type is treated as image and a missing file_size as 0.
                PlayItem.Media(
                    PlaylistMedia(
                        id = mediaId,
                        type = item.type ?: "image",
                        url = url,
                        duration = item.duration,
                        sort_order = item.sort_order,
                        checksum = item.checksum,
                        file_size = item.file_size ?: 0L,
                        transition = item.transition
                    ),
                    transition
                )
            }
        }
    }

    private fun attachBoundary(item: PlayItem, boundary: Transition?): PlayItem = when (item) {
        is PlayItem.Media -> if (boundary == null) item else item.copy(boundary = boundary)
        is PlayItem.Template -> if (boundary == null) item else item.copy(boundary = boundary)
    }

    /** Flatten the sequence into its [PlaylistMedia]. Templates produce no media. */
    fun media(payload: PlaylistResponse?): List<PlaylistMedia> =
        build(payload).mapNotNull { it.media }

    /**
     * The transition that actually plays around [item] — the boundary override that
     * opened it when present, else the item's own transition.
     */
    fun effective(item: PlayItem): Transition = item.boundary ?: item.transition
}

/** The [PlaylistMedia] inside a media item, or null for template items (no media). */
val PlayItem.media: PlaylistMedia?
    get() = (this as? PlayItem.Media)?.content
