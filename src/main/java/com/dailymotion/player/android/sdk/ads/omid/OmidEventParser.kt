/*
 * Maps a named player event and its JSON payload to one of the typed OMID event classes, or to
 * null for any name it does not know.
 */
package com.dailymotion.player.android.sdk.ads.omid

import org.json.JSONException
import org.json.JSONObject

internal object OmidEventParser {

    /**
     * Throws JSONException when a field read with a get call is missing, such as fullscreen,
     * muted, time, position, skipOffset or autoplay; skipOffset text that is not a number becomes
     * 0F, so "abc" gives 0F.
     */
    @Throws(JSONException::class)
    fun parseEvent(eventName: String, eventPayload: String, json: JSONObject) = when (eventName) {
        "fullscreenchange" -> FullscreenChangeEvent(eventPayload, json.getBoolean("fullscreen"))
        "ad_end" -> AdEndEvent(eventPayload, json.optString("reason"), json.optString("error"))
        "ad_click" -> ClickEvent(eventPayload)
        "ad_pause" -> PauseEvent(eventPayload)
        "ad_start" -> AdStartEvent(eventPayload,
            (json.opt("adData") as? JSONObject)?.let { it.opt("adDuration") }?.let {
                // adDuration may arrive as an Int, Long or Double, so each is turned into a Float;
                // a missing adData or adDuration, or any other type, falls back to 1F, so 12
                // becomes 12.0F.
                when (it) {
                    is Int -> it.toFloat()
                    is Double -> it.toFloat()
                    is Long -> it.toFloat()
                    else -> 1F
                }
            } ?: 1F)
        "volumechange" -> VolumeChangeEvent(eventPayload, json.getBoolean("muted"))
        "ad_play" -> PlayEvent(eventPayload)
        "ad_bufferEnd" -> BufferEndEvent(eventPayload)
        "ad_timeupdate" -> TimeUpdateEvent(eventPayload, json.getString("time"))
        "ad_loaded" -> AdLoadedEvent(eventPayload,
            json.getString("position"),
            json.getString("skipOffset").toFloatOrNull() ?: 0F,
            json.getBoolean("autoplay"))
        "ad_bufferStart" -> BufferStartEvent(eventPayload)
        else -> null
    }
}
