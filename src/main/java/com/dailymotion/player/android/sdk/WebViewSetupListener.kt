package com.dailymotion.player.android.sdk

import com.dailymotion.player.android.sdk.webview.CustomWebView
import com.dailymotion.player.android.sdk.webview.error.PlayerError

/**
 * Wraps the user-facing [Dailymotion.PlayerSetupListener] so we can forward WebView
 * completion events to the consumer while also performing PlayerView-specific setup.
 *
 * When the WebView finishes setup successfully we:
 *  - register it with the [PlayerView]
 *  - flip the internal readiness flag
 *  - forward the callback back to the caller
 *
 * In the case of an error we log it and hand the error straight to the caller.
 */
internal class WebViewSetupListener(
    private val playerView: PlayerView,
    private val webView: CustomWebView,
    private val listener: Dailymotion.PlayerSetupListener,
) : Dailymotion.PlayerSetupListener {
    /**
     * Failure leaves the PlayerView without a WebView and the readiness flag untouched.
     */
    override fun onPlayerSetupFailed(error: PlayerError) {
        // Error-level logging, so it is visible with default log levels.
        Logger.logError("Error during JS Player initialization: ${error.message}")
        listener.onPlayerSetupFailed(error)
    }

    /**
     * These steps run in order: the WebView is registered before the ready flag is set, and the
     * consumer is told last.
     */
    override fun onPlayerSetupSuccess(player: PlayerView) {
        Logger.logDebug("Successfully initialized JS Player")
        // Registering before the flag is set means anything that sees the ready flag also finds
        // the WebView.
        this.playerView.registerPlayerWebView(webView)
        this.playerView.isPlayerWebViewReady.set(true)
        // The consumer gets the wrapped PlayerView, not the player argument passed in.
        listener.onPlayerSetupSuccess(this.playerView)
    }
}
