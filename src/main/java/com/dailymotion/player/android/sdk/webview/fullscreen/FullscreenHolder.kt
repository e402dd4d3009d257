package com.dailymotion.player.android.sdk.webview.fullscreen

import com.dailymotion.player.android.sdk.PlayerView

/**
 * Hands the player view to the fullscreen dialog, and the dialog to the player that exits it.
 */
internal object FullscreenHolder {
    /**
     * Both are process-wide and are reset to null when the dialog is dismissed.
     */
    var playerView: PlayerView? = null
    var fragment: FullscreenPlayerWebViewDialogFragment? = null
}
