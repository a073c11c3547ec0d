/*
 * Turns a Transition's id, duration and easing name into a Compose ContentTransform that pairs an
 * enter animation with an exit animation. contentTransformFor first makes cut, none and
 * zero-length transitions instant. When video is involved, it replaces ids outside VIDEO_SAFE with
 * a crossfade. It then builds tween specs that every branch shares, using the curve that easingOf
 * resolves.
 */
package com.dravotec.display.player.playback

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.IntOffset

/**
 * Maps transition ids onto Compose [ContentTransform]s. Covers the named types; everything
 * else degrades to a crossfade.
 *
 * When video is involved only the types in this set animate as named; all other types
 * degrade to a crossfade. Image↔image supports every type.
 */
private val VIDEO_SAFE = setOf("cut", "none", "fade", "crossfade", "dissolve", "scale_fade", "zoom_fade", "blur_fade")

/**
 * Unknown names, including an empty one, get the same curve as "ease", so a bad easing id never
 * throws.
 */
private fun easingOf(id: String): Easing = when (id) {
    "linear" -> LinearEasing
    "ease_in" -> FastOutLinearInEasing
    "ease_out" -> LinearOutSlowInEasing
    "ease", "ease_in_out" -> FastOutSlowInEasing
    else -> FastOutSlowInEasing
}

fun contentTransformFor(t: Transition, involvesVideo: Boolean): ContentTransform {
    val durationMs = t.durationMs
    val easing = easingOf(t.easing)
    // This early return is the only path that makes "cut" and "none" instant, because the when
    // below has no branch for them and would otherwise crossfade. A duration of zero or less is
    // treated the same way.
    if (t.id == "none" || t.id == "cut" || durationMs <= 0) {
        return fadeIn(tween(0)) togetherWith fadeOut(tween(0))
    }
    // Video only runs the types in VIDEO_SAFE — everything else flattens to a crossfade.
    val type = if (involvesVideo && t.id !in VIDEO_SAFE) "crossfade" else t.id

    // The Float spec drives fades and scales, and the IntOffset spec drives slides with the same
    // duration and easing, so the parts of a combined transform finish together.
    val spec = tween<Float>(durationMs, easing = easing)
    val fadeIn = fadeIn(spec)
    val fadeOut = fadeOut(spec)
    val intSpec = tween<IntOffset>(durationMs, easing = easing)

    // Offset lambdas get the full size, so on a 1920px-wide screen slide_left brings new content
    // in from x=1920 and moves old content out to x=-1920. reveal reuses slide_down's motion.
    return when (type) {
        "fade", "crossfade", "dissolve", "blur_fade" -> fadeIn togetherWith fadeOut
        "scale_fade", "zoom_in" -> scaleIn(spec, initialScale = 0.9f) + fadeIn togetherWith fadeOut
        "zoom_out" -> scaleIn(spec, initialScale = 1.1f) + fadeIn togetherWith fadeOut
        "zoom_fade" -> scaleIn(spec, initialScale = 1.05f) + fadeIn togetherWith fadeOut

        "slide_left", "push_left", "wipe_left", "pan_left" ->
            slideInHorizontally(intSpec) { it } + fadeIn togetherWith slideOutHorizontally(intSpec) { -it } + fadeOut

        "slide_right", "push_right", "wipe_right", "pan_right" ->
            slideInHorizontally(intSpec) { -it } + fadeIn togetherWith slideOutHorizontally(intSpec) { it } + fadeOut

        "slide_up", "push_up", "wipe_up", "pan_up" ->
            slideInVertically(intSpec) { it } + fadeIn togetherWith slideOutVertically(intSpec) { -it } + fadeOut

        "slide_down", "push_down", "wipe_down", "pan_down" ->
            slideInVertically(intSpec) { -it } + fadeIn togetherWith slideOutVertically(intSpec) { it } + fadeOut

        "reveal" -> slideInVertically(intSpec) { -it } + fadeIn togetherWith slideOutVertically(intSpec) { it } + fadeOut

        // Anything unlisted falls back to a plain crossfade.
        else -> fadeIn togetherWith fadeOut
    }
}
