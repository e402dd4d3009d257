/*
 * Maps a web player event name to a PlayerEvent and reads the event's fields from the already
 * parsed JSON. Fields that an event requires are read with get methods, which throw JSONException
 * when the field is missing or has the wrong type, so callers have to expect that exception.
 * Optional fields are read with opt methods and fall back to a default. A name the parser does not
 * list becomes UnknownEvent.
 */
package com.dailymotion.player.android.sdk.webview.events

import com.dailymotion.player.android.sdk.utils.getStringOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns the web player's events (`{"event": NAME, ...}`) into PlayerEvents. The event names are
 * the page's: this is the one place that lists them.
 */
internal object PlayerEventParser {
    /**
     * Each branch returns a value, either an object or a new event. For example,
     * {"event":"volumechange","muted":true} gives PlayerVolumeChangeEvent(1.0, true). The same
     * event without "muted" throws instead. "player_state" never throws for a missing field,
     * because every one of its fields has a default.
     */
    fun parseEvent(eventName: String, eventPayload: String, json: JSONObject): PlayerEvent? = when (eventName) {
        "player_ready" -> PlayerReadyEvent
        "player_start" -> PlayerStartEvent
        "player_end" -> PlayerEndEvent
        "player_error" -> PlayerErrorEvent(json.getStringOrNull("code"), json.getStringOrNull("message"), json.getStringOrNull("stack"))
        "player_criticalpathready" -> CriticalPathReadyEvent
        "player_playbackpermission" -> PlayerEvent.PlaybackPermission(json.getStringOrNull("reason"))
        "player_state" -> PlayerEvent.PlayerState(
            json.getStringOrNull("videoId"),
            json.optDouble("videoTime", 0.0),
            json.optDouble("videoDuration", 0.0),
            json.optBoolean("playerIsPlaying"),
            json.optBoolean("playerIsMuted"),
        )
        "player_scalemodechange" -> ScaleModeChangeEvent(json.getString("scaleMode"))
        "player_videochange" -> PlayerEvent.VideoChange(json.getStringOrNull("videoId"), json.getStringOrNull("videoTitle"))
        "volumechange" -> PlayerVolumeChangeEvent(json.optDouble("volume", 1.0), json.getBoolean("muted"))
        "fullscreenchange" -> FullscreenStateEvent(json.getBoolean("fullscreen"))
        "fullscreen_toggle_requested" -> FullscreenRequestEvent
        "video_buffering" -> VideoBufferingEvent
        "video_durationchange" -> VideoDurationChangeEvent(json.getDouble("duration"))
        "video_end" -> VideoEndEvent
        "video_pause" -> VideoPauseEvent
        "video_play" -> VideoPlayEvent
        "video_playing" -> VideoPlayingEvent
        "video_progress" -> VideoProgressEvent(json.getDouble("progress"))
        "video_qualitiesready" -> VideoQualitiesReadyEvent(json.getJSONArray("qualities").strings())
        "video_qualitychange" -> VideoQualityChangeEvent(json.getString("quality"))
        "video_seekend" -> VideoSeekEndEvent(json.getDouble("time"))
        "video_seekstart" -> VideoSeekStartEvent(json.getDouble("time"))
        "video_start" -> VideoStartEvent
        "video_subtitleschange" -> VideoSubtitlesChangeEvent(json.getString("subtitle"))
        "video_subtitlesready" -> VideoSubtitlesReadyEvent(json.getJSONArray("subtitles").strings())
        "video_timechange" -> VideoTimeChangeEvent(json.getDouble("time"))
        "ad_click" -> AdClickEvent
        "ad_companionsready" -> AdCompanionsReadyEvent
        "ad_durationchange" -> AdDurationChangeEvent(json.getDouble("duration"))
        "ad_end" -> PlayerEvent.AdEnd(json.getStringOrNull("reason"), json.getStringOrNull("error"))
        "ad_impression" -> AdImpressionEvent
        "ad_loaded" -> PlayerEvent.AdLoaded(json.getStringOrNull("position"), json.getStringOrNull("skipOffset"), json.optBoolean("autoplay"))
        "ad_pause" -> AdPauseEvent
        "ad_play" -> AdPlayEvent
        "ad_start" -> AdStartEvent(json.getStringOrNull("position"), json.optBoolean("skippable"))
        "ad_timeupdate" -> AdTimeChangeEvent(json.getDouble("time"))
        "ima_container_requested" -> AdContainerRequestEvent
        // Events that only the ad services (IMA, OMID) read.
        "ima_ad_requested", "ad_bufferStart", "ad_bufferEnd" -> UnhandledEvent
        else -> UnknownEvent
    }

    /**
     * Builds the list by index in the array's order. ["auto","1080"] gives ["auto", "1080"], and
     * an empty array gives an empty list.
     */
    private fun JSONArray.strings(): List<String> = List(length()) { getString(it) }
}
