@file:JvmName("SequenceKt")

package com.dravotec.display.player.playback

import com.dravotec.display.player.api.models.PlaylistMedia

/** The [PlaylistMedia] inside a media item, or null for template items (no media). */
val PlayItem.media: PlaylistMedia?
    get() = (this as? PlayItem.Media)?.content
