/*
 * Base for ad events sent to the player as ima commands with a JSON payload, which each subclass
 * derives from the stored event JSON.
 */
package com.dailymotion.player.android.sdk.webview.bridge

import org.json.JSONObject

internal abstract class BaseAdEvent(val eventJson: String? = null): BridgeCommand("ima", target = CommandTarget.PAYLOAD) {

    companion object {

        /**
         * Builds a JSON object holding only the event name, e.g. buildEventJson("x") gives
         * {"event":"x"}.
         */
        fun buildEventJson(
            eventName: String,
        ): String {
            val json = JSONObject()
            json.put("event", eventName)
            return json.toString()
        }
    }
}
