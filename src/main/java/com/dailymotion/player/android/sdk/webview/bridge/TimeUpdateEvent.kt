/*
 * Builds the payload for an ad time update: it parses the received event JSON and overwrites its
 * event field with ad_timeupdate.
 */
package com.dailymotion.player.android.sdk.webview.bridge

import org.json.JSONObject

internal class TimeUpdateEvent(eventString: String): BaseAdEvent(eventString) {

    override fun toPayloadJson(): String {
        val json = JSONObject(eventJson!!)
        json.put("event", "ad_timeupdate")
        return json.toString()
    }
}
