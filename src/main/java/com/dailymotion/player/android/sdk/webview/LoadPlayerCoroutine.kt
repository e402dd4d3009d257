/*
 * Prepares the controller and then sends the web view to the player page; CustomWebView.loadPlayer
 * runs this on the main dispatcher.
 */
package com.dailymotion.player.android.sdk.webview

import com.dailymotion.player.android.sdk.Dailymotion
import com.dailymotion.player.android.sdk.Logger
import com.dailymotion.player.android.sdk.PlayerView
import com.dailymotion.player.android.sdk.listeners.AdListener
import com.dailymotion.player.android.sdk.listeners.PlayerListener
import com.dailymotion.player.android.sdk.listeners.VideoListener

internal suspend fun loadPlayer(
    webView: CustomWebView,
    view: PlayerView,
    setupListener: Dailymotion.PlayerSetupListener,
    playerListener: PlayerListener?,
    videoListener: VideoListener?,
    adListener: AdListener?,
    url: String
) {
    // Setup comes first, so the controller already holds the view, the web view and all listeners
    // before either loadUrl call.
    webView.controller.setupPlayer(
        playerView = view,
        playerWebView = webView,
        setupListener = setupListener,
        playerListener = playerListener,
        videoListener = videoListener,
        adListener = adListener
    )

    Logger.logDebug("Loading blank url ...")
    // A blank page is loaded first, and the player URL then replaces it.
    webView.loadUrl("about:blank:")
    Logger.logDebug("Loading JS Player ...")
    webView.loadUrl(url)
}
