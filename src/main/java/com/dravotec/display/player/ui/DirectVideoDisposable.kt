package com.dravotec.display.player.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Tiny Disposable adapter so the effect can release the ExoPlayer on dispose. */
class DirectVideoDisposable(private val exoPlayer: ExoPlayer) :
    DisposableEffectResult {
    /**
     * Once released, the ExoPlayer must not be used again.
     */
    override fun dispose() = exoPlayer.release()
}
