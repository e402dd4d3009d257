/*
 * Builds the payload for an ads-manager error: it parses the received JSON and sets its event
 * field to ad_error.
 */
package com.dailymotion.player.android.sdk.webview.bridge

import org.json.JSONObject

internal class AdsManagerErrorEvent(eventString: String): BaseAdEvent(eventString) {
    override fun toPayloadJson(): String {
        val json = JSONObject(eventJson!!)
        json.put("event", "ad_error")
        return json.toString()
    }
}
