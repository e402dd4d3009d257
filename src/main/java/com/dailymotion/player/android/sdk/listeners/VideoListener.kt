/*
 * Callbacks that the host implements to follow a PlayerView's video: playback state, time,
 * qualities, seeking and subtitles. Each one receives the view the event came from, and times are
 * in seconds.
 */
package com.dailymotion.player.android.sdk.listeners

import com.dailymotion.player.android.sdk.PlayerView
import com.dailymotion.player.android.sdk.utils.PublicApi

/**
 * The video's events; times and durations are in seconds.
 */
@PublicApi
interface VideoListener {
    fun onVideoBuffering(playerView: PlayerView)
    fun onVideoEnd(playerView: PlayerView)
    fun onVideoPause(playerView: PlayerView)
    fun onVideoPlay(playerView: PlayerView)
    fun onVideoPlaying(playerView: PlayerView)
    fun onVideoStart(playerView: PlayerView)
    fun onVideoDurationChange(playerView: PlayerView, duration: Double)
    fun onVideoProgress(playerView: PlayerView, progress: Double)
    /**
     * The qualities list keeps the order of the page's JSON array.
     */
    fun onVideoQualitiesReady(playerView: PlayerView, qualities: List<String>)
    fun onVideoQualityChange(playerView: PlayerView, quality: String)
    /**
     * Seek start and seek end each carry the time read from the page's "time" field.
     */
    fun onVideoSeekEnd(playerView: PlayerView, time: Double)
    fun onVideoSeekStart(playerView: PlayerView, time: Double)
    fun onVideoSubtitlesChange(playerView: PlayerView, subtitle: String)
    /**
     * The subtitles list keeps the order of the page's JSON array.
     */
    fun onVideoSubtitlesReady(playerView: PlayerView, subtitles: List<String>)
    fun onVideoTimeChange(playerView: PlayerView, time: Double)
}
