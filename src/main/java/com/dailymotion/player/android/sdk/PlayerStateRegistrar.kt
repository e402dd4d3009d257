package com.dailymotion.player.android.sdk

import com.dailymotion.player.android.sdk.webview.bridge.RegisterPlayerStateMessage

/**
 * Internal helper that hooks a [PlayerView.PlayerStateCallback] up to the underlying
 * WebView-backed player instance.
 */
internal class PlayerStateRegistrar(
    private val view: PlayerView,
    private val callback: PlayerView.PlayerStateCallback,
) : () -> Unit {
    /**
     * Safe to call before setup finishes, but then the callback is never attached and nothing
     * retries.
     */
    override fun invoke() {
        // Locate the WebView that hosts the JS player. If it is not yet available, skip wiring.
        val webView = view.playerWebView ?: return

        // Create an adapter that forwards player state to the callback.
        val adapter = WebViewPlayerStateAdapter(callback)

        // Attach the adapter to the WebView controller.
        val controller = webView.controller
        // The adapter must be in place before the registration is sent, so state arriving in reply
        // has a receiver.
        controller.playerStateCallback = adapter

        // Send the player state registration message through the bridge.
        val bridge = controller.playerCommandBridge
        // Each call sends a fresh registration and replaces any earlier adapter on the controller.
        bridge.sendCommand(RegisterPlayerStateMessage())
    }
}
