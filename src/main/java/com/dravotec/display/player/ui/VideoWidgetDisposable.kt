package com.dravotec.display.player.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Tiny Disposable adapter so the side-effect can release the ExoPlayer on dispose. */
class VideoWidgetDisposable(private val exoPlayer: ExoPlayer) :
    DisposableEffectResult {
    /**
     * Once released, the ExoPlayer must not be used again.
     */
    override fun dispose() {
        exoPlayer.release()
    }
}
