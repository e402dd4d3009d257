package com.dailymotion.player.android.sdk

import org.json.JSONObject

/**
 * Forwards a fullscreen toggle request event to the WebView controller as a JSON payload.
 */
internal class RequestFullscreenToggleAction(
    private val view: PlayerView,
) : () -> Unit {
    /**
     * Goes through the controller's event handling as if the event came from JavaScript, rather
     * than sending a bridge command.
     */
    override fun invoke() {
        val controller = (view.playerWebView ?: return).controller
        val payload = JSONObject().apply {
            put("event", "fullscreen_toggle_requested")
        }.toString()
        controller.handleEventPayload(payload)
    }
}
