/*
 * Builds the payload for an ad duration change: it parses the received event JSON and overwrites
 * its event field with ad_durationchange.
 */
package com.dailymotion.player.android.sdk.webview.bridge

import org.json.JSONObject

internal class DurationChangeEvent(eventString: String): BaseAdEvent(eventString) {

    override fun toPayloadJson(): String {
        val json = JSONObject(eventJson!!)
        json.put("event", "ad_durationchange")
        return json.toString()
    }
}
