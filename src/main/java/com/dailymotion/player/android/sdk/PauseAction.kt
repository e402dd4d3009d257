package com.dailymotion.player.android.sdk

import com.dailymotion.player.android.sdk.webview.bridge.PauseMessage

/**
 * Applies a pause command to both the native ad container (if an ad is active)
 * and the underlying WebView player.
 */
internal class PauseAction(
    private val view: PlayerView,
) : () -> Unit {
    /**
     * Ad and content are both paused; an ad pauses even when the WebView is missing.
     */
    override fun invoke() {
        // If there's an active IMA ad, pause the ad container first.
        val imaWrapper = view.imaWrapper
        // Skipped when no ad is active or its container has been collected via the weak reference.
        if (imaWrapper != null && imaWrapper.isActive) {
            imaWrapper.adContainerViewRef.get()?.pause()
        }

        // Then pause the content player inside the WebView (if it exists yet).
        val webView = view.playerWebView ?: return
        // Sent whether or not an ad was paused.
        webView.controller.playerCommandBridge.sendCommand(PauseMessage())
    }
}
