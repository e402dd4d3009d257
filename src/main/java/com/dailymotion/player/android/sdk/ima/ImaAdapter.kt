package com.dailymotion.player.android.sdk.ima

import org.json.JSONObject

/**
 * Tells the page's IMA ad request event apart, for the custom ad tag url that replaces it.
 */
internal object ImaAdapter {
    /**
     * A payload that is not JSON counts as no ad request.
     */
    fun isAdRequestEvent(eventPayload: String): Boolean =
        runCatching { JSONObject(eventPayload).optString("event") == "ima_ad_requested" }.getOrDefault(false)
}
