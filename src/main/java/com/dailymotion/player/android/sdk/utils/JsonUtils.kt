/*
 * Reads an optional string field, giving null when the key is absent, holds JSON null, or
 * getString throws.
 */
package com.dailymotion.player.android.sdk.utils

import org.json.JSONObject

internal fun JSONObject.getStringOrNull(name: String): String? {
    if (!has(name)) {
        return null
    }
    if (isNull(name)) {
        return null
    }
    return try {
        getString(name)
    } catch (e: Exception) {
        null
    }
}
