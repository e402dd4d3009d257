/*
 * Callbacks that the host implements to follow a PlayerView's state, errors, volume, video changes
 * and fullscreen. Apart from onFullscreenRequested, each one receives the view the event came
 * from.
 */
package com.dailymotion.player.android.sdk.listeners

import androidx.fragment.app.DialogFragment
import com.dailymotion.player.android.sdk.PlayerView
import com.dailymotion.player.android.sdk.utils.PublicApi
import com.dailymotion.player.android.sdk.webview.error.PlayerError
import com.dailymotion.player.android.sdk.webview.events.PlayerEvent

/**
 * The player's events. onFullscreenRequested hands over the dialog that the host shows.
 */
@PublicApi
interface PlayerListener {
    fun onPlayerError(playerView: PlayerView, error: PlayerError)
    fun onPlayerEnd(playerView: PlayerView)
    fun onPlayerStart(playerView: PlayerView)
    fun onPlayerCriticalPathReady(playerView: PlayerView)
    fun onPlayerPlaybackPermission(playerView: PlayerView, playbackPermission: PlayerEvent.PlaybackPermission)
    /**
     * The scale mode is the page's string, passed on without any mapping.
     */
    fun onPlayerScaleModeChange(playerView: PlayerView, scaleMode: String)
    /**
     * The volume and the muted flag arrive separately, so the volume can be non-zero while the
     * player is muted. The parser uses 1.0 when the page sends no volume.
     */
    fun onPlayerVolumeChange(playerView: PlayerView, volume: Double, muted: Boolean)
    fun onPlayerVideoChange(playerView: PlayerView, videoChange: PlayerEvent.VideoChange)
    fun onFullscreenExit(playerView: PlayerView)
    /**
     * Receives the dialog rather than a view: the host has to show it, and
     * FullscreenPlayerWebViewDialogFragment then moves the player's layout into it.
     */
    fun onFullscreenRequested(playerDialogFragment: DialogFragment)
}
