package com.dailymotion.player.android.sdk

import com.dailymotion.player.android.sdk.webview.error.PlayerError

/**
 * Wrapper around the user-provided [Dailymotion.PlayerSetupListener] that removes the global
 * [Dailymotion.playerView] reference as soon as setup has either succeeded or failed.
 */
internal class ClearingSetupListener(
    private val delegate: Dailymotion.PlayerSetupListener,
) : Dailymotion.PlayerSetupListener {
    /**
     * The consumer callback runs before the global reference is cleared, so it can still read
     * Dailymotion.playerView while handling the failure.
     */
    override fun onPlayerSetupFailed(error: PlayerError) {
        // Forward the error to the consumer callback first.
        delegate.onPlayerSetupFailed(error)

        // Log after the callback
        Logger.logDebug("Init KO: removing reference to newly PlayerView")

        // Clear the global view reference after failure.
        Dailymotion.playerView = null
    }

    /**
     * The consumer sees the player before the global reference drops; only the instance passed
     * here stays reachable through this path.
     */
    override fun onPlayerSetupSuccess(player: PlayerView) {
        // Forward the success to the consumer callback first.
        delegate.onPlayerSetupSuccess(player)

        // Clear the global view reference after successful setup.
        Logger.logDebug("Init OK: removing reference to newly PlayerView")
        // Cleared on both outcomes, so the global holds a PlayerView only while a setup is
        // pending.
        Dailymotion.playerView = null
    }
}
