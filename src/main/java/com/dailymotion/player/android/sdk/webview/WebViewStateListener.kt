package com.dailymotion.player.android.sdk.webview

import com.dailymotion.player.android.sdk.PlayerView
import com.dailymotion.player.android.sdk.webview.events.PlayerEvent

/**
 * Receives the player state that the web player reports.
 */
interface WebViewStateListener {
    /**
     * Receives the view that reported, with the state parsed from a player_state event.
     */
    fun onPlayerStateReceived(playerView: PlayerView, playerState: PlayerEvent.PlayerState)
}
