package com.dailymotion.player.android.sdk.ads.ima

import org.json.JSONObject

/**
 * Writes the values that ImaCallback's String parameters carry as a JSON object.
 */
internal class JsonEncoder {
    /**
     * A later pair with the same key overrides an earlier one.
     */
    fun encode(vararg values: Pair<String, Any?>): String = JSONObject(mapOf(*values)).toString()
}
