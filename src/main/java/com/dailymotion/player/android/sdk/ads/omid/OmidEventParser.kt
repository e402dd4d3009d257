package com.dailymotion.player.android.sdk.ads.omid

import org.json.JSONException
import org.json.JSONObject

internal object OmidEventParser {

    /**
     * getBoolean and getString throw when a required key is missing. Unknown event names return
     * null instead of throwing.
     */
    @Throws(JSONException::class)
    fun parseEvent(eventName: String, eventId: String, payload: JSONObject) = when (eventName) {
        "fullscreenchange" -> FullscreenChangeEvent(eventId, payload.getBoolean("fullscreen"))
        "ad_end" -> AdEndEvent(eventId, payload.optString("reason"), payload.optString("error"))
        "ad_click" -> ClickEvent(eventId)
        "ad_pause" -> PauseEvent(eventId)
        "ad_start" -> AdStartEvent(eventId,
            (payload.opt("adData") as? JSONObject)?.let { it.opt("adDuration") }?.let {
                // JSON numbers may arrive as Int, Long or Double. Other types, or a missing
                // adData, fall back to 1 so the duration stays positive.
                when (it) {
                    is Int -> it.toFloat()
                    is Double -> it.toFloat()
                    is Long -> it.toFloat()
                    else -> 1F
                }
            } ?: 1F)
        "volumechange" -> VolumeChangeEvent(eventId, payload.getBoolean("muted"))
        "ad_play" -> PlayEvent(eventId)
        "ad_bufferEnd" -> BufferEndEvent(eventId)
        "ad_timeupdate" -> TimeUpdateEvent(eventId, payload.getString("time"))
        "ad_loaded" -> AdLoadedEvent(eventId,
            payload.getString("position"),
            payload.getString("skipOffset").toFloatOrNull() ?: 0F,
            payload.getBoolean("autoplay"))
        "ad_bufferStart" -> BufferStartEvent(eventId)
        else -> null
    }
}
