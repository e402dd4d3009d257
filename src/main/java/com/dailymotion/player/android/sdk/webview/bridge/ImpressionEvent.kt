/*
 * Builds an impression payload that nests the received ad JSON under an ad key, e.g.
 * {"event":"impression","ad":{...}}.
 */
package com.dailymotion.player.android.sdk.webview.bridge

import org.json.JSONObject

internal class ImpressionEvent(eventString: String): BaseAdEvent(eventString) {

    override fun toPayloadJson(): String {
        val json = JSONObject()
        json.put("event", "impression")
        if (eventJson != null) {
            json.put("ad", JSONObject(eventJson))
        }
        return json.toString()
    }

}
