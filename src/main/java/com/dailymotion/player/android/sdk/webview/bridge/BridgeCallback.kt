package com.dailymotion.player.android.sdk.webview.bridge

import com.dailymotion.player.android.sdk.webview.PlayerBridgeController

/**
 * Hands the web player's events from the native bridge to the controller.
 */
internal class BridgeCallback(private val controller: PlayerBridgeController) {
    /**
     * Passes the payload string through unchanged; this class does no parsing.
     */
    fun onEvent(eventPayload: String) {
        controller.handleEventPayload(eventPayload)
    }
}
