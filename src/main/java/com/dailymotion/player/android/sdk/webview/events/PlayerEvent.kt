/*
 * The sealed root of every event that PlayerEventParser produces. The nested data classes are
 * handed to listeners whole. The top-level objects are events without data, and the top-level data
 * classes carry the values that the listener methods take. All of them sit in this file, which is
 * what lets them extend the sealed class.
 */
package com.dailymotion.player.android.sdk.webview.events

import com.dailymotion.player.android.sdk.utils.PublicApi

/**
 * An event of the web player, as PlayerEventParser parses it. Times and durations are in seconds.
 */
@PublicApi
sealed class PlayerEvent {
    data class PlaybackPermission(val reason: String?) : PlayerEvent()

    /**
     * videoTime and videoDuration are 0.0, and both flags false, when the page leaves those fields
     * out.
     */
    data class PlayerState(
        val videoId: String?,
        val videoTime: Double,
        val videoDuration: Double,
        val playerIsPlaying: Boolean,
        val playerIsMuted: Boolean,
    ) : PlayerEvent()

    data class VideoChange(val videoId: String?, val videoTitle: String?) : PlayerEvent()

    data class AdEnd(val reason: String?, val error: String?) : PlayerEvent()

    /**
     * skipOffset is kept as the page's text, not as a number.
     */
    data class AdLoaded(val position: String?, val skipOffset: String?, val autoplay: Boolean) : PlayerEvent()
}

object PlayerReadyEvent : PlayerEvent()
object PlayerStartEvent : PlayerEvent()
object PlayerEndEvent : PlayerEvent()
object CriticalPathReadyEvent : PlayerEvent()
object FullscreenRequestEvent : PlayerEvent()
/**
 * Produced for any event name that the parser does not list.
 */
object UnknownEvent : PlayerEvent()
/**
 * Produced for the names that the parser lists but leaves to the ad services.
 */
object UnhandledEvent : PlayerEvent()
object VideoBufferingEvent : PlayerEvent()
object VideoEndEvent : PlayerEvent()
object VideoPauseEvent : PlayerEvent()
object VideoPlayEvent : PlayerEvent()
object VideoPlayingEvent : PlayerEvent()
object VideoStartEvent : PlayerEvent()
object AdClickEvent : PlayerEvent()
object AdCompanionsReadyEvent : PlayerEvent()
object AdContainerRequestEvent : PlayerEvent()
object AdImpressionEvent : PlayerEvent()
object AdPauseEvent : PlayerEvent()
object AdPlayEvent : PlayerEvent()
data class PlayerErrorEvent(val code: String?, val message: String?, val stack: String?) : PlayerEvent()
/**
 * volume is 1.0 when the page sends none.
 */
data class PlayerVolumeChangeEvent(val volume: Double, val isMuted: Boolean) : PlayerEvent()
data class ScaleModeChangeEvent(val scaleMode: String) : PlayerEvent()
data class FullscreenStateEvent(val isFullscreen: Boolean) : PlayerEvent()
data class VideoDurationChangeEvent(val duration: Double) : PlayerEvent()
data class VideoProgressEvent(val progress: Double) : PlayerEvent()
data class VideoQualitiesReadyEvent(val qualities: List<String>) : PlayerEvent()
data class VideoQualityChangeEvent(val quality: String) : PlayerEvent()
data class VideoSeekEndEvent(val time: Double) : PlayerEvent()
data class VideoSeekStartEvent(val time: Double) : PlayerEvent()
data class VideoSubtitlesChangeEvent(val subtitle: String) : PlayerEvent()
data class VideoSubtitlesReadyEvent(val subtitles: List<String>) : PlayerEvent()
data class VideoTimeChangeEvent(val time: Double) : PlayerEvent()
data class AdDurationChangeEvent(val duration: Double) : PlayerEvent()
data class AdTimeChangeEvent(val time: Double) : PlayerEvent()
/**
 * skippable is false when the page sends none.
 */
data class AdStartEvent(val position: String?, val skippable: Boolean) : PlayerEvent()
