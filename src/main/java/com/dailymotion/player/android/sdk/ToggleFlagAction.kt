package com.dailymotion.player.android.sdk

import com.dailymotion.player.android.sdk.webview.bridge.ToggleFlagMessage

/**
 * Toggles the fullscreen flag on the WebView controller and informs JavaScript.
 *
 * The controller’s `isFullscreen` property flips, and the bridge receives a [ToggleFlagMessage].
 */
internal class ToggleFlagAction(
    private val view: PlayerView,
) : () -> Unit {
    /**
     * Does nothing before a WebView exists, so neither the local flag nor JavaScript changes.
     */
    override fun invoke() {
        val webView = view.playerWebView ?: return
        val controller = webView.controller

        // Flip the local fullscreen flag first.
        controller.isFullscreen = !controller.isFullscreen

        // Notify JavaScript through the bridge.
        controller.playerCommandBridge.sendCommand(ToggleFlagMessage())
    }
}
