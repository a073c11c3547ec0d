package com.dravotec.display.player.ui

import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

private val YOUTUBE_ID_RE = Regex("^[A-Za-z0-9_-]{11}$")

/** Pull a YouTube video id out of a watch / shorts / live / v / embed / youtu.be URL. */
private fun youTubeEmbedId(raw: String): String? {
    val uri = try { Uri.parse(raw) } catch (e: Exception) { return null }
    val host = (uri.host ?: return null).lowercase().removePrefix("www.").removePrefix("m.")
    if (host != "youtube.com" && host != "youtube-nocookie.com" && host != "youtu.be") return null
    val segs = uri.pathSegments ?: emptyList()
    val id = when {
        host == "youtu.be" -> segs.firstOrNull().orEmpty()
        // A non-blank v query parameter wins over path segments, as in /watch?v=ID.
        uri.getQueryParameter("v").isNullOrBlank().not() -> uri.getQueryParameter("v").orEmpty()
        segs.size >= 2 && segs[0] in listOf("embed", "shorts", "v", "live") -> segs[1]
        else -> ""
    }
    // Only an 11-character id of letters, digits, '_' or '-' is returned, so no other text reaches
    // the embed URL or HTML.
    return if (YOUTUBE_ID_RE.matches(id)) id else null
}

/**
 * Build the YouTube IFrame embed URL from the given options. When `autoplay` is on,
 * the video is always muted.
 */
private fun buildYouTubeEmbedSrc(
    id: String,
    autoplay: Boolean,
    muted: Boolean,
    controls: Boolean,
    loop: Boolean,
    start: Int,
): String {
    // Browsers block autoplay with sound, so autoplay forces mute whatever muted says.
    val mute = if (autoplay) true else muted
    val params = mutableListOf(
        "autoplay=" + if (autoplay) "1" else "0",
        "mute=" + if (mute) "1" else "0",
        "controls=" + if (controls) "1" else "0",
        "playsinline=1",
        "enablejsapi=1",
        "rel=0",
        // origin and widget referrer passed to the embed
        "origin=https://www.youtube.com",
        "widget_referrer=https://www.youtube.com",
    )
    // The embed repeats a single video only when that video is also named as the playlist, so loop
    // adds playlist=id.
    if (loop) { params += "loop=1"; params += "playlist=$id" }
    // A start of zero or below leaves the parameter out.
    if (start > 0) params += "start=$start"
    return "https://www.youtube.com/embed/$id?" + params.joinToString("&")
}

/**
 * Wrap the embed in a tiny HTML document:
 *  1) A <meta name="viewport"> so the page uses the device width and the iframe fills the panel.
 *  2) A meta referrer policy of strict-origin-when-cross-origin.
 */
private fun youTubeWrapperHtml(src: String, bg: Color): String {
    // The alpha byte is dropped for CSS, e.g. ARGB 0x80FF0000 becomes "#FF0000".
    val bgHex = "#%06X".format(bg.toArgb() and 0xFFFFFF)
    return "<!DOCTYPE html><html><head>\n" +
        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1\">\n" +
        "<meta name=\"referrer\" content=\"strict-origin-when-cross-origin\">\n" +
        "<style>html,body{margin:0;padding:0;height:100%;background:$bgHex;overflow:hidden}\n" +
        "iframe{position:fixed;inset:0;width:100%;height:100%;border:0}</style></head>\n" +
        "<body><iframe src=\"$src\" allow=\"autoplay; encrypted-media; picture-in-picture; fullscreen\" allowfullscreen></iframe></body></html>"
}
