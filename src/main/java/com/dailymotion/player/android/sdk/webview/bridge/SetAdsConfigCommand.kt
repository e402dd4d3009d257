/*
 * Sends a custom ads configuration to the player as a set-ads-config command with a JSON payload.
 */
package com.dailymotion.player.android.sdk.webview.bridge

import org.json.JSONObject

internal class SetAdsConfigCommand(
    private val customConfig: Map<String, Any>,
) : BridgeCommand("set-ads-config", target = CommandTarget.PAYLOAD) {
    override fun toPayloadJson(): String {
        // Each map entry becomes a top-level key of the payload, and an empty map gives {}.
        val json = JSONObject().apply {
            customConfig.forEach { (key, value) ->
                put(key, value)
            }
        }
        return json.toString()
    }
}
