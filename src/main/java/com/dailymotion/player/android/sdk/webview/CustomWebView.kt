/*
 * A WebView set up for the JavaScript player, which hands its work to the PlayerBridgeController
 * it is built with. Loading goes through the top-level loadPlayer suspend function, and the ad tag
 * URL is stored on the controller. Quality, scale mode, subtitles and custom config are wrapped in
 * command objects and sent through the controller's command bridge. The web settings are applied
 * in the constructor, so they are in place before any page is loaded.
 */
package com.dailymotion.player.android.sdk.webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import com.dailymotion.player.android.sdk.Dailymotion
import com.dailymotion.player.android.sdk.PlayerView
import com.dailymotion.player.android.sdk.listeners.AdListener
import com.dailymotion.player.android.sdk.listeners.PlayerListener
import com.dailymotion.player.android.sdk.listeners.VideoListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import com.dailymotion.player.android.sdk.webview.bridge.SetAdsConfigCommand
import com.dailymotion.player.android.sdk.webview.bridge.SetQualityCommand
import com.dailymotion.player.android.sdk.webview.bridge.SetScaleModeCommand
import com.dailymotion.player.android.sdk.webview.bridge.SetSubtitleCommand

@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
internal class CustomWebView(context: Context, internal val controller: PlayerBridgeController) : WebView(context) {

    init {
        // DOM storage and JavaScript are turned on because the player is a web page that runs
        // inside this view.
        this.settings.domStorageEnabled = true
        this.settings.javaScriptEnabled = true
        // Lets the player autoplay videos without a user gesture
        this.settings.mediaPlaybackRequiresUserGesture = false
    }

    /**
     * Sets the player up and loads its page, in a coroutine on the main thread.
     */
    fun loadPlayer(
        url: String,
        view: PlayerView,
        setupListener: Dailymotion.PlayerSetupListener,
        listener: PlayerListener?,
        videoListener: VideoListener?,
        adListener: AdListener?,
    ) {
        // A new Main-dispatcher scope makes controller setup and both loadUrl calls run on the
        // main thread, whichever thread calls this method. The launch is dispatched, so this
        // method returns before loading begins.
        CoroutineScope(Dispatchers.Main).launch {
            loadPlayer(this@CustomWebView, view, setupListener, listener, videoListener, adListener, url)
        }
    }

    /**
     * Sets the ad tag url used by the player.
     */
    fun setCustomAdTagUrl(adTagUrl: String) {
        // The URL is only stored on the controller here; this view does not send it to the player
        // itself.
        this.controller.adTagUrl = adTagUrl
    }

    /**
     * Sends a custom config to the player.
     */
    fun setCustomConfig(customConfig: Map<String, String>) {
        // The map is passed whole inside an ads-config command, so its keys and values go to the
        // player exactly as given.
        this.controller.playerCommandBridge.sendCommand(SetAdsConfigCommand(customConfig))
    }

    fun setQuality(wantedQuality: String) {
        this.controller.playerCommandBridge.sendCommand(SetQualityCommand(wantedQuality))
    }

    fun setScaleMode(wantedScaleMode: String) {
        this.controller.playerCommandBridge.sendCommand(SetScaleModeCommand(wantedScaleMode))
    }

    fun setSubtitles(wantedSubtitle: String?) {
        // A null subtitle value is allowed and is passed as is into the command.
        this.controller.playerCommandBridge.sendCommand(SetSubtitleCommand(wantedSubtitle))
    }
}
