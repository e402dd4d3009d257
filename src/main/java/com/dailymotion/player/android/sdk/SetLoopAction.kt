package com.dailymotion.player.android.sdk

import com.dailymotion.player.android.sdk.webview.bridge.SetLoopMessage

/**
 * Tells the WebView player to enable or disable looping.
 *
 * @param loop `true` to enable looping, `false` to disable it.
 */
internal class SetLoopAction(
    private val view: PlayerView,
    private val loop: Boolean,
) : () -> Unit {
    /**
     * The flag is always sent explicitly, so repeated calls are idempotent.
     */
    override fun invoke() {
        val webView = view.playerWebView ?: return
        webView.controller.playerCommandBridge.sendCommand(SetLoopMessage(loop))
    }
}
