/*
 * Entry point of the SDK: a process-wide singleton that builds a PlayerView, keeps a reference to
 * it and starts its setup, reporting the outcome through a PlayerSetupListener. It also checks at
 * runtime whether the optional ads library is present, and forwards log-level choices to the
 * Logger.
 */
package com.dailymotion.player.android.sdk

import android.content.Context
import android.webkit.WebView
import com.dailymotion.player.android.sdk.ads.DailymotionAds
import com.dailymotion.player.android.sdk.listeners.AdListener
import com.dailymotion.player.android.sdk.listeners.PlayerListener
import com.dailymotion.player.android.sdk.listeners.VideoListener
import com.dailymotion.player.android.sdk.utils.PublicApi
import com.dailymotion.player.android.sdk.webview.error.PlayerError

@PublicApi
object Dailymotion {

    /**
     * Most recently created view; each createPlayer call replaces it before that player's setup
     * has finished.
     */
    internal var playerView: PlayerView? = null

    /**
     * Runs once, on first access to this object, and turns off remote debugging of WebView
     * contents for the whole app process.
     */
    init {
        WebView.setWebContentsDebuggingEnabled(false)
    }

    public fun createPlayer(
        context: Context,
        playerId: String,
        video: String? = null,
        playlist: String? = null,
        playerParameters: PlayerParameters = PlayerParameters(),
        listener: PlayerListener? = null,
        videoListener: VideoListener? = null,
        adListener: AdListener? = null,
        playerSetupListener: PlayerSetupListener
    ) {
        val view = PlayerView(context)
        Logger.logDebug("Init: saving newly created PlayerView")
        playerView = view
        view.initialize(
            playerId,
            video,
            playlist,
            playerParameters,
            listener,
            videoListener,
            adListener,
            ClearingSetupListener(playerSetupListener)
        )
    }

    public fun isAdsSdkAvailable(): Boolean {
        return try {
            // When the ads dependency is missing, NoClassDefFoundError is thrown as soon as
            // DailymotionAds is first touched; it is turned into false instead of a crash.
            DailymotionAds.isAvailable()
        } catch (e: NoClassDefFoundError) {
            Logger.warning("Missing Dailymotion Ads sdk dependency! Please be sure to include it before invoking any method related to ads.")
            false
        }
    }

    @JvmName("setLogLevel")
    public fun setLogLevel(vararg levelArgs: LogLevel) {
        // Passing the same level more than once has no extra effect, since the arguments become a
        // set.
        Logger.setEnabledLevel(levelArgs.toSet())
    }

    public fun version(): String = "1.0.6 (12)"

    @PublicApi
    interface PlayerSetupListener {
        fun onPlayerSetupSuccess(playerView: PlayerView)
        fun onPlayerSetupFailed(playerError: PlayerError)
    }

}
