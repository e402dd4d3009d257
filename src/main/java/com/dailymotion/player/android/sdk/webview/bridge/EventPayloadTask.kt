/*
 * Forwards a payload sent from JavaScript to the bridge listener, dropping blank payloads and
 * doing nothing without a listener.
 */
package com.dailymotion.player.android.sdk.webview.bridge

internal class EventPayloadTask(private val eventPayload: String,
                                private val bridge: NativeBridge
) : () -> Unit {
    override fun invoke() {
        if (!eventPayload.isBlank()) {
            bridge.listener?.onEvent(eventPayload)
        }
    }
}
