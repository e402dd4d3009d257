/*
 * Android view hosting the Dailymotion web player: a black FrameLayout whose single child
 * PlayerLayout holds the player WebView and, when ads are used, an ad container. initialize builds
 * the player URL from PlayerParameters, creates the WebView and loads it with a
 * WebViewSetupListener. Public commands are forwarded to the WebView's controller only while
 * isPlayerWebViewReady is true, and are dropped otherwise. The register methods reparent views
 * into this hierarchy, and the send-to-back and bring-to-front helpers change the drawing order of
 * the web view relative to the ad container.
 */
package com.dailymotion.player.android.sdk

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.ViewGroup
import android.widget.FrameLayout
import com.dailymotion.player.android.sdk.ads.ima.AdContainerView
import com.dailymotion.player.android.sdk.ima.ImaWrapper
import com.dailymotion.player.android.sdk.listeners.AdListener
import com.dailymotion.player.android.sdk.listeners.PlayerListener
import com.dailymotion.player.android.sdk.listeners.VideoListener
import com.dailymotion.player.android.sdk.utils.PublicApi
import com.dailymotion.player.android.sdk.webview.CustomWebView
import com.dailymotion.player.android.sdk.webview.WebViewFactory
import com.dailymotion.player.android.sdk.webview.events.PlayerEvent
import java.util.concurrent.atomic.AtomicBoolean

@PublicApi
class PlayerView(context: Context) : FrameLayout(context) {

    /**
     * Replaced by registerContainerView; playerWebView and adContainerView read through it, so
     * they always reflect the current container.
     */
    internal var containerView = PlayerLayout(context)
    internal val playerWebView: CustomWebView?
        get() = containerView.playerWebView

    internal var imaWrapper: ImaWrapper? = null
    internal val adContainerView: AdContainerView? get() = containerView.adContainerView

    /**
     * Gate for every command; initialize resets it to false before loading the player, so commands
     * are ignored while a load is in progress.
     */
    internal val isPlayerWebViewReady = AtomicBoolean(false)

    private val webViewFactory = WebViewFactory()

    init {
        setBackgroundColor(Color.BLACK)
        containerView.setBackgroundColor(Color.BLACK)
        // The container fills this view so that the web view and ad overlay, both sized
        // MATCH_PARENT inside it, cover the whole player area.
        addView(containerView, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun updateParams(playerParameters: PlayerParameters) {
        tryToPerformCommand { playerWebView?.controller?.applyParameters(playerParameters) }
    }

    /**
     * Starts or resumes the video
     */
    fun play() {
        tryToPerformCommand { playerWebView?.controller?.resume() }
    }

    /**
     * Pauses the video
     */
    fun pause() {
        tryToPerformCommand { playerWebView?.controller?.pause() }
    }

    /**
     * Update wether the video should start again after ending.
     *
     * @param loop True to activate loop, false to deactivate it.
     */
    fun shouldLoop(loop: Boolean) {
        tryToPerformCommand { playerWebView?.controller?.setLoop(loop) }
    }

    /**
     * Mute/Unmute the video
     *
     * @param mute True to mute the video, false to unmute it.
     */
    fun setMute(mute: Boolean) {
        tryToPerformCommand { playerWebView?.controller?.setMute(mute) }
    }

    /**
     * @return true if the player is muted, else false.
     */
    fun isMuted(): Boolean {
        // Elvis binds tighter than &&, so this reads ready && (isMuted ?: false): a view that is
        // not ready, or that has no controller, gives false.
        return isPlayerWebViewReady.get() && playerWebView?.controller?.isMuted ?: false
    }

    /**
     * Load a custom config that updates the player settings
     *
     * @param customConfig The customConfig used to load the player.
     */
    fun setCustomConfig(customConfig: Map<String, String>) {
        tryToPerformCommand { playerWebView?.controller?.setCustomConfig(customConfig) }
    }

    /**
     * Seek in the video
     *
     * @param position Position used to jump inside the playing video.
     */
    fun seekTo(position: Long) {
        tryToPerformCommand { playerWebView?.controller?.seekTo(position) }
    }

    /**
     * Enable / Disable subtitles
     * @param wantedSubtitle The language in which you want the subtitles.
     */
    fun setSubtitles(wantedSubtitle: String) {
        tryToPerformCommand { playerWebView?.controller?.setSubtitles(wantedSubtitle) }
    }

    /**
     * Set manually the quality of the video.
     *
     * @param wantedQuality The quality to apply.
     */
    fun setQuality(wantedQuality: String) {
        tryToPerformCommand { playerWebView?.controller?.setQuality(wantedQuality) }
    }

    /**
     * Set scale mode
     *
     * @param wantedScaleMode The scale mode to apply.
     */
    fun setScaleMode(wantedScaleMode: String) {
        tryToPerformCommand { playerWebView?.controller?.setScaleMode(wantedScaleMode) }
    }

    /**
     * Load a new resource given a specific video starttime
     *
     * @param video Identifier of the video
     * @param playlist Identifier of the playlist
     * @param startTime Start time to use on the given video id
     */
    fun loadContent(video: String? = null, playlist: String? = null, startTime: Long? = null) {
        tryToPerformCommand { playerWebView?.controller?.loadContent(video, playlist, startTime) }
    }

    fun isInFullscreen(): Boolean {
        return isPlayerWebViewReady.get() && playerWebView?.controller?.isFullscreen ?: false
    }

    fun getState(callback: PlayerStateCallback) {
        // Before the player is ready the command is dropped, so the callback is not called at all.
        tryToPerformCommand {
            playerWebView?.controller?.getState(this, callback)
        }
    }

    // Runs the command only once the player web view is ready, otherwise logs a warning.
    internal fun tryToPerformCommand(block: () -> Unit) {
        // Commands are not queued: one issued too early is lost and must be repeated once the flag
        // is true.
        if (isPlayerWebViewReady.get()) {
            block.invoke()
        } else {
            Logger.warning("Tried to perform command before player is ready. Ignoring command.")
        }
    }

    internal fun triggerFullscreenRequestedEvent() {
        tryToPerformCommand { playerWebView?.controller?.triggerFullscreenRequestedEvent() }
    }

    fun notifyFullscreenChanged() {
        tryToPerformCommand { playerWebView?.controller?.notifyFullscreenChanged() }
    }

    internal fun sendPlayerWebViewToBack() {
        // Removing the web view and re-adding it at index 0 makes it the first child, so it is
        // drawn beneath siblings such as the ad container.
        containerView.playerWebView?.let {
            containerView.removeView(it)
            containerView.addView(it, 0)
        }
    }

    internal fun bringPlayerWebViewToFront() {
        containerView.playerWebView?.let {
            // bringChildToFront moves the web view to the last child index, so it draws above the
            // ad container.
            containerView.bringChildToFront(it)
        }
    }

    internal fun initialize(
        playerId: String,
        video: String? = null,
        playlist: String? = null,
        playerParameters: PlayerParameters = PlayerParameters(),
        listener: PlayerListener? = null,
        videoListener: VideoListener? = null,
        adListener: AdListener? = null,
        playerSetupListener: Dailymotion.PlayerSetupListener
    ) {
        // With playerId "abc", video "v1" and default parameters, the URL becomes
        // baseUrl/player/abc.html?video=v1&startTime=0&loop=false&scaleMode=, followed by the Fit
        // value's stringValue, then &mute=false. Video and playlist are added only when non-null.
        val playerUrl = Uri.parse(playerParameters.envUrl.baseUrl + "/player/" + playerId + ".html").buildUpon()
        video?.let { playerUrl.appendQueryParameter("video", it) }
        playlist?.let { playerUrl.appendQueryParameter("playlist", it) }
        playerUrl.appendQueryParameter("startTime", playerParameters.startTime.toString())
        playerUrl.appendQueryParameter("loop", playerParameters.loop.toString())
        playerUrl.appendQueryParameter("scaleMode", playerParameters.scaleMode.stringValue)
        playerUrl.appendQueryParameter("mute", playerParameters.mute.toString())
        // Each config entry becomes its own parameter named customConfig[key]; Uri.Builder
        // percent-encodes the brackets, keys and values.
        playerParameters.customConfig?.forEach { (key, value) -> playerUrl.appendQueryParameter("customConfig[$key]", value) }
        // Extra parameters come last and are appended, not merged, so a key already used above
        // appears twice in the query.
        playerParameters.queryStringParameterMap.forEach { (key, value) -> playerUrl.appendQueryParameter(key, value) }
        val url = playerUrl.build().toString()

        Logger.logDebug("Creating WebView ...")
        val webView = webViewFactory.create(context, playerParameters)
        Logger.logDebug("Created WebView")

        // Reset before loading so that commands on a reinitialized view are ignored until the flag
        // is set true again.
        isPlayerWebViewReady.set(false)
        Logger.logDebug("Initializing JS Player ...")
        val webViewSetupListener = WebViewSetupListener(this, webView, playerSetupListener)

        webView.loadPlayer(url, this, webViewSetupListener, listener, videoListener, adListener)
    }

    internal fun registerContainerView(containerView: PlayerLayout) {
        // A view can have only one parent, so a container still attached elsewhere is detached
        // first. If that parent is not a ViewGroup it cannot be removed, and the call returns
        // without changing anything.
        val parent = containerView.parent
        if (parent != null) {
            if (parent !is ViewGroup) return
            parent.removeView(containerView)
        }
        // The previous container and everything in it are dropped from this view before the new
        // one is added.
        removeAllViews()
        addView(containerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        this.containerView = containerView
    }

    internal fun registerPlayerWebView(playerWebView: CustomWebView) {
        // Same detach-then-add rule as registerContainerView; the web view goes into whichever
        // container is current at call time.
        val parent = playerWebView.parent
        if (parent != null) {
            if (parent !is ViewGroup) return
            parent.removeView(playerWebView)
        }
        containerView.addView(playerWebView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        containerView.playerWebView = playerWebView
    }

    internal fun registerAdContainerView(adContainerView: AdContainerView, imaWrapper: ImaWrapper) {
        // Inside with, addView and this.adContainerView refer to the container, not to PlayerView.
        // With no parent, the view is added and the result is true; with a ViewGroup parent, it is
        // detached, then added, and the result is true; with any other parent, the result is false
        // and nothing changes.
        val isAdded = with(containerView) {
            adContainerView.parent?.let {
                (it as? ViewGroup)?.let { parent ->
                    parent.removeView(adContainerView)
                    addView(adContainerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                    this.adContainerView = adContainerView
                    true
                } ?: false
            } ?: addView(adContainerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)).let {
                this.adContainerView = adContainerView
                true
            }
        }

        // imaWrapper is kept only when the ad container actually joined the hierarchy, so the two
        // stay paired.
        if (isAdded) {
            this.imaWrapper = imaWrapper
        }
    }

    /**
     * Receives the state requested by getState, together with the PlayerView that made the
     * request.
     */
    @PublicApi
    interface PlayerStateCallback {
        fun onPlayerStateReceived(playerView: PlayerView, playerState: PlayerEvent.PlayerState)
    }

}
