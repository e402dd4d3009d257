package com.dailymotion.player.android.sdk

import com.dailymotion.player.android.sdk.webview.bridge.LoadCommand

/**
 * Issues a load command with the given values through the bridge.
 */
internal class LoadContentAction(
    private val view: PlayerView,
    private val video: String?,
    private val playlist: String?,
    private val startTime: Long?,
) : () -> Unit {
    /**
     * Null values are forwarded as they are; nothing is sent when no WebView is attached yet.
     */
    override fun invoke() {
        // Without an attached WebView the load is dropped, not queued; invoking again later sends
        // it.
        val webView = view.playerWebView ?: return
        webView.controller.playerCommandBridge.sendCommand(
            LoadCommand(video, playlist, startTime),
        )
    }
}
