/*
 * Builds the payload for an ad error: it parses the received event JSON and overwrites its event
 * field with ad_error.
 */
package com.dailymotion.player.android.sdk.webview.bridge

import org.json.JSONObject

internal class AdErrorEvent(eventString: String): BaseAdEvent(eventString) {
    override fun toPayloadJson(): String {
        val json = JSONObject(eventJson!!)
        json.put("event", "ad_error")
        return json.toString()
    }
}
