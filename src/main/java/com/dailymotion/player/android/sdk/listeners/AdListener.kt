/*
 * Callbacks that the host implements to follow the ads in a PlayerView. Each one receives the view
 * the event came from. Their values come from the page's ad events as PlayerEventParser reads
 * them.
 */
package com.dailymotion.player.android.sdk.listeners

import com.dailymotion.player.android.sdk.PlayerView
import com.dailymotion.player.android.sdk.utils.PublicApi
import com.dailymotion.player.android.sdk.webview.events.PlayerEvent

/**
 * The ad's events; times and durations are in seconds.
 */
@PublicApi
interface AdListener {
    fun onAdClick(playerView: PlayerView)
    fun onAdCompanionsReady(playerView: PlayerView)
    fun onAdImpression(playerView: PlayerView)
    fun onAdPause(playerView: PlayerView)
    fun onAdPlay(playerView: PlayerView)
    fun onAdDurationChange(playerView: PlayerView, duration: Double)
    fun onAdEnd(playerView: PlayerView, adEnd: PlayerEvent.AdEnd)
    fun onAdLoaded(playerView: PlayerView, adLoaded: PlayerEvent.AdLoaded)
    /**
     * skippable is false when the page's ad_start event has no "skippable" field, because the
     * parser reads it with optBoolean.
     */
    fun onAdStart(playerView: PlayerView, position: String?, skippable: Boolean)
    fun onAdTimeChange(playerView: PlayerView, time: Double)
}
