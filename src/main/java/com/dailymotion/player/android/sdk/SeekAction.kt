package com.dailymotion.player.android.sdk

import com.dailymotion.player.android.sdk.webview.bridge.SeekMessage

/**
 * Sends a seek command to the underlying WebView player.
 *
 * @param position Target position, forwarded through the bridge.
 */
internal class SeekAction(
    private val view: PlayerView,
    private val position: Long,
) : () -> Unit {
    /**
     * The position is passed through unchanged; its unit and range are set by the receiving side.
     */
    override fun invoke() {
        val webView = view.playerWebView ?: return
        // A seek issued before the WebView is attached is dropped, not queued.
        webView.controller.playerCommandBridge.sendCommand(SeekMessage(position))
    }
}
