/*
 * Pushes a whole PlayerParameters set into the WebView player in one call. It applies the optional
 * custom config, the mute state, the scale mode and the loop flag. Mute and loop go as bridge
 * commands, while config and scale mode are direct WebView calls.
 */
package com.dailymotion.player.android.sdk

import com.dailymotion.player.android.sdk.webview.bridge.MuteMessage
import com.dailymotion.player.android.sdk.webview.bridge.SetLoopMessage
import com.dailymotion.player.android.sdk.webview.bridge.UnmuteMessage

/**
 * Applies the given [PlayerParameters] (custom config, mute, scale mode, loop) to the WebView player.
 */
internal class ApplyParametersAction(
    private val view: PlayerView,
    private val parameters: PlayerParameters,
) : () -> Unit {
    override fun invoke() {
        val webView = view.playerWebView ?: return
        // A null customConfig skips this call, so the config already on the WebView stays in
        // place.
        parameters.customConfig?.let(webView::setCustomConfig)
        val controller = webView.controller
        val bridge = controller.playerCommandBridge
        // One of the two messages is always sent, so mute = false actively unmutes rather than
        // leaving the current state alone.
        if (parameters.mute) {
            bridge.sendCommand(MuteMessage())
        } else {
            bridge.sendCommand(UnmuteMessage())
        }
        webView.setScaleMode(parameters.scaleMode.stringValue)
        bridge.sendCommand(SetLoopMessage(parameters.loop))
    }
}
