/*
 * Connects a PlayerView and its CustomWebView to the web player running inside it. setupPlayer
 * must run first: it attaches the native bridge and command sender to the web view and stores the
 * listeners. After that, JSON event strings from the web player enter handleEventPayload. There
 * they are parsed into typed events, dispatched to the setup, player, video and ad listeners, and
 * then forwarded to the OMID and IMA managers when those are enabled. WebView load failures and
 * player error events both go through notifyPlayerError, and the shared playerReady flag decides
 * whether they count as setup failures or runtime errors. App commands reach the player through
 * perform, which does nothing until a view is stored.
 */
package com.dailymotion.player.android.sdk.webview

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.dailymotion.player.android.sdk.ApplyParametersAction
import com.dailymotion.player.android.sdk.Dailymotion
import com.dailymotion.player.android.sdk.LoadContentAction
import com.dailymotion.player.android.sdk.Logger
import com.dailymotion.player.android.sdk.PauseAction
import com.dailymotion.player.android.sdk.PlayerParameters
import com.dailymotion.player.android.sdk.PlayerStateRegistrar
import com.dailymotion.player.android.sdk.PlayerView
import com.dailymotion.player.android.sdk.RequestFullscreenToggleAction
import com.dailymotion.player.android.sdk.ResumeAction
import com.dailymotion.player.android.sdk.SeekAction
import com.dailymotion.player.android.sdk.SetCustomConfigAction
import com.dailymotion.player.android.sdk.SetLoopAction
import com.dailymotion.player.android.sdk.SetMuteAction
import com.dailymotion.player.android.sdk.SetQualityAction
import com.dailymotion.player.android.sdk.SetScaleModeAction
import com.dailymotion.player.android.sdk.SetSubtitlesAction
import com.dailymotion.player.android.sdk.ToggleFlagAction
import com.dailymotion.player.android.sdk.ads.DailymotionAds
import com.dailymotion.player.android.sdk.ads.ima.AdContainerView
import com.dailymotion.player.android.sdk.ads.ima.ImaManager
import com.dailymotion.player.android.sdk.ads.omid.OmidManager
import com.dailymotion.player.android.sdk.consent.ConsentManager
import com.dailymotion.player.android.sdk.ima.ImaAdapter
import com.dailymotion.player.android.sdk.ima.ImaEventBridge
import com.dailymotion.player.android.sdk.ima.ImaWrapper
import com.dailymotion.player.android.sdk.ima.PlayerActionBridge
import com.dailymotion.player.android.sdk.ima.PlayerStateBridge
import com.dailymotion.player.android.sdk.listeners.AdListener
import com.dailymotion.player.android.sdk.listeners.PlayerListener
import com.dailymotion.player.android.sdk.listeners.VideoListener
import com.dailymotion.player.android.sdk.omid.OmidManagerHolder
import com.dailymotion.player.android.sdk.webview.bridge.BridgeCallback
import com.dailymotion.player.android.sdk.webview.bridge.CommandSender
import com.dailymotion.player.android.sdk.webview.bridge.NativeBridge
import com.dailymotion.player.android.sdk.webview.error.ErrorHandler
import com.dailymotion.player.android.sdk.webview.error.PlayerError
import com.dailymotion.player.android.sdk.webview.events.AdClickEvent
import com.dailymotion.player.android.sdk.webview.events.AdCompanionsReadyEvent
import com.dailymotion.player.android.sdk.webview.events.AdContainerRequestEvent
import com.dailymotion.player.android.sdk.webview.events.AdDurationChangeEvent
import com.dailymotion.player.android.sdk.webview.events.AdImpressionEvent
import com.dailymotion.player.android.sdk.webview.events.AdPauseEvent
import com.dailymotion.player.android.sdk.webview.events.AdPlayEvent
import com.dailymotion.player.android.sdk.webview.events.AdStartEvent
import com.dailymotion.player.android.sdk.webview.events.AdTimeChangeEvent
import com.dailymotion.player.android.sdk.webview.events.CriticalPathReadyEvent
import com.dailymotion.player.android.sdk.webview.events.FullscreenRequestEvent
import com.dailymotion.player.android.sdk.webview.events.FullscreenStateEvent
import com.dailymotion.player.android.sdk.webview.events.PlayerEndEvent
import com.dailymotion.player.android.sdk.webview.events.PlayerErrorEvent
import com.dailymotion.player.android.sdk.webview.events.PlayerEvent
import com.dailymotion.player.android.sdk.webview.events.PlayerEventParser
import com.dailymotion.player.android.sdk.webview.events.PlayerReadyEvent
import com.dailymotion.player.android.sdk.webview.events.PlayerStartEvent
import com.dailymotion.player.android.sdk.webview.events.PlayerVolumeChangeEvent
import com.dailymotion.player.android.sdk.webview.events.ScaleModeChangeEvent
import com.dailymotion.player.android.sdk.webview.events.UnhandledEvent
import com.dailymotion.player.android.sdk.webview.events.UnknownEvent
import com.dailymotion.player.android.sdk.webview.events.VideoBufferingEvent
import com.dailymotion.player.android.sdk.webview.events.VideoDurationChangeEvent
import com.dailymotion.player.android.sdk.webview.events.VideoEndEvent
import com.dailymotion.player.android.sdk.webview.events.VideoPauseEvent
import com.dailymotion.player.android.sdk.webview.events.VideoPlayEvent
import com.dailymotion.player.android.sdk.webview.events.VideoPlayingEvent
import com.dailymotion.player.android.sdk.webview.events.VideoProgressEvent
import com.dailymotion.player.android.sdk.webview.events.VideoQualitiesReadyEvent
import com.dailymotion.player.android.sdk.webview.events.VideoQualityChangeEvent
import com.dailymotion.player.android.sdk.webview.events.VideoSeekEndEvent
import com.dailymotion.player.android.sdk.webview.events.VideoSeekStartEvent
import com.dailymotion.player.android.sdk.webview.events.VideoStartEvent
import com.dailymotion.player.android.sdk.webview.events.VideoSubtitlesChangeEvent
import com.dailymotion.player.android.sdk.webview.events.VideoSubtitlesReadyEvent
import com.dailymotion.player.android.sdk.webview.events.VideoTimeChangeEvent
import com.dailymotion.player.android.sdk.webview.fullscreen.FullscreenHolder
import com.dailymotion.player.android.sdk.webview.fullscreen.FullscreenPlayerWebViewDialogFragment
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Holds the state that ties one PlayerView to its web player, and keeps the PlayerWebViewHost
 * flags (fullscreen, muted) in step with the events the web player reports.
 */
internal class PlayerBridgeController(
    internal val playerCommandBridge: CommandSender,
    private val playerNativeBridge: NativeBridge,
    private val playerEventFactory: PlayerEventParser,
    internal val playerErrorFactory: ErrorHandler,
    private val consentManager: ConsentManager,
    private val imaDebugHelper: ImaAdapter,
) : PlayerWebViewHost {

    /**
     * Created on the first AdContainerRequestEvent and never cleared here, so later container
     * requests do not build a second ad container.
     */
    private var imaAdController: ImaWrapper? = null
    /**
     * Created at most once, in setupPlayer; being non-null is what makes later setups skip OMID
     * activation.
     */
    private var omidController: OmidManagerHolder? = null

    /**
     * Null until setupPlayer assigns it; while null, handleEventPayload drops every event and
     * perform runs no action.
     */
    private var playerView: PlayerView? = null
    private var playerWebView: CustomWebView? = null

    private var setupListener: Dailymotion.PlayerSetupListener? = null
    private var playerListener: PlayerListener? = null
    private var videoListener: VideoListener? = null
    private var adListener: AdListener? = null

    /**
     * Written only by FullscreenStateEvent and read by FullscreenRequestEvent to choose between
     * leaving and entering fullscreen.
     */
    override var isFullscreen = false
    /**
     * Mirrors the mute state carried by the last PlayerVolumeChangeEvent.
     */
    override var isMuted = false
    /**
     * Receives PlayerState events; setupPlayer resets it to null, so it has to be set again after
     * each setup.
     */
    override var playerStateCallback: WebViewStateListener? = null
    /**
     * When non-null, replaces the content of ad request events sent to IMA; OMID still gets the
     * unmodified payload.
     */
    override var adTagUrl: String? = null

    /**
     * False from setupPlayer until the web player sends its ready event; notifyPlayerError uses it
     * to route errors, and AtomicBoolean keeps reads and writes atomic across threads.
     */
    private val playerReady = AtomicBoolean(false)
    /**
     * Suspends while the consent string loads, so the bridges are wired only after that step
     * finishes.
     */
    suspend fun setupPlayer(
        playerView: PlayerView,
        playerWebView: CustomWebView,
        setupListener: Dailymotion.PlayerSetupListener,
        playerListener: PlayerListener?,
        videoListener: VideoListener?,
        adListener: AdListener?,
    ) {
        // The application context, not the view's own context, is passed to consent, advertising
        // info and OMID.
        with(playerView.context.applicationContext) {
            consentManager.loadConsentString(this)
            // Reset before wiring, so any error reported before this setup's ready event goes to
            // onPlayerSetupFailed.
            playerReady.set(false)
            if (Dailymotion.isAdsSdkAvailable()) {
                DailymotionAds.fetchAdvertisingInfo(this)
            }
            // If this is a re-render of an existing PlayerView we do not call OMID init.
            if (Dailymotion.isAdsSdkAvailable() && omidController == null) {
                // The holder is built even when OMID is unavailable, so its non-null value alone
                // stops repeat creation; activation happens only if it reports enabled.
                omidController = OmidManagerHolder(DailymotionAds.isOmidAvailable(), OmidManager).also {
                    if (it.isEnabled()) {
                        it.activateIfNeeded(this)
                    }
                }
            }
        }

        // Clearing the view first means any event handled while the bridge attaches is dropped by
        // handleEventPayload's null check until the new view is stored below.
        this.playerView = null
        playerNativeBridge.listener = BridgeCallback(this)
        playerNativeBridge.attachTo(playerWebView)
        // A weak reference, so the command sender does not keep the web view reachable on its own.
        playerCommandBridge.webViewRef = WeakReference(playerWebView)
        playerStateCallback = null

        this.playerView = playerView
        this.playerWebView = playerWebView
        this.setupListener = setupListener
        this.playerListener = playerListener
        this.videoListener = videoListener
        this.adListener = adListener
    }

    /**
     * Builds a PlayerError from the WebView failure: the integer error code becomes the code
     * string, and a null error gives the string "null" for both code and description.
     */
    fun onReceivedError(request: WebResourceRequest?, error: WebResourceError?) {
        val playerError =
            PlayerError(
                error?.errorCode.toString(),
                "Error while loading url: ${request?.url}",
                error?.description.toString(),
            )
        Logger.logError("WebView received an error: ${error?.description}")
        notifyPlayerError(playerError)
    }

    /**
     * Same mapping for HTTP failures: a 404 response gives code "404" with its reason phrase; a
     * null response gives "null".
     */
    fun onReceivedHttpError(request: WebResourceRequest?, response: WebResourceResponse?) {
        val playerError =
            PlayerError(
                response?.statusCode.toString(),
                "Received http error while loading url: ${request?.url}",
                response?.reasonPhrase.toString(),
            )
        Logger.logError("WebView received an HTTP error: ${response?.statusCode}")
        notifyPlayerError(playerError)
    }

    /**
     * Before the ready event, errors count as setup failures; after it, they go to the player
     * listener.
     */
    internal fun notifyPlayerError(error: PlayerError) {
        if (playerReady.get()) {
            // If no view is stored, the error is dropped even when the player is ready.
            playerView?.let { playerListener?.onPlayerError(it, error) }
        } else {
            setupListener?.onPlayerSetupFailed(error)
        }
    }

    /**
     * Parses one JSON event string, dispatches it by type and then forwards the raw string to OMID
     * and IMA; returns early with no effect when setupPlayer has not stored a view.
     */
    fun handleEventPayload(eventPayload: String) {
        val playerView = playerView ?: return

        val playerEvent: PlayerEvent? =
            if (eventPayload.isBlank()) {
                // A blank payload yields no event, but it is still forwarded to OMID and IMA
                // below.
                null
            } else {
                try {
                    with(JSONObject(eventPayload)) {
                        // getString throws when the "event" key is missing; the catch below turns
                        // that, like malformed JSON, into a null event.
                        val eventName = getString("event")
                        playerEventFactory.parseEvent(eventName, eventPayload, this)
                    }
                } catch (e: Exception) {
                    Logger.logError(
                        "Exception caught while parsing event: $eventPayload. Reason: ${e.localizedMessage}"
                    )
                    null
                }
            }

        when (playerEvent) {
            is PlayerReadyEvent -> {
                // Set before the success callback, so an error reported from inside that callback
                // already goes to onPlayerError.
                playerReady.set(true)
                setupListener?.onPlayerSetupSuccess(playerView)
            }

            is PlayerEndEvent -> playerListener?.onPlayerEnd(playerView)
            is PlayerErrorEvent -> notifyPlayerError(PlayerError(playerEvent.code, playerEvent.message, playerEvent.stack))
            is CriticalPathReadyEvent -> {
                playerListener?.onPlayerCriticalPathReady(playerView)
            }
            is PlayerEvent.PlaybackPermission -> playerListener?.onPlayerPlaybackPermission(playerView, playerEvent)
            is PlayerEvent.PlayerState -> playerStateCallback?.onPlayerStateReceived(playerView, playerEvent)
            is ScaleModeChangeEvent -> {
                playerListener?.onPlayerScaleModeChange(playerView, playerEvent.scaleMode)
            }

            is PlayerStartEvent -> playerListener?.onPlayerStart(playerView)
            is PlayerVolumeChangeEvent -> {
                // Updated before the listener runs, so the listener sees the new isMuted value.
                isMuted = playerEvent.isMuted
                playerListener?.onPlayerVolumeChange(playerView, playerEvent.volume, playerEvent.isMuted)
            }

            is PlayerEvent.VideoChange -> playerListener?.onPlayerVideoChange(playerView, playerEvent)
            is FullscreenStateEvent -> isFullscreen = playerEvent.isFullscreen
            is FullscreenRequestEvent -> {
                // A request while fullscreen acts as a toggle out: it closes the dialog fragment
                // held in FullscreenHolder, if there is one, and reports the exit. Otherwise it
                // publishes this view through FullscreenHolder and hands the listener a new
                // fragment to show.
                if (isFullscreen) {
                    FullscreenHolder.fragment?.exitFullscreenDialogFragment()
                    playerListener?.onFullscreenExit(playerView)
                } else {
                    FullscreenHolder.playerView = this.playerView
                    playerListener?.onFullscreenRequested(FullscreenPlayerWebViewDialogFragment())
                }
            }

            is UnknownEvent, null -> { /* Do nothing */ }
            is VideoBufferingEvent -> videoListener?.onVideoBuffering(playerView)
            is VideoDurationChangeEvent -> {
                videoListener?.onVideoDurationChange(playerView, playerEvent.duration)
            }

            is VideoEndEvent -> videoListener?.onVideoEnd(playerView)
            is VideoPauseEvent -> videoListener?.onVideoPause(playerView)
            is VideoPlayEvent -> videoListener?.onVideoPlay(playerView)
            is VideoPlayingEvent -> videoListener?.onVideoPlaying(playerView)
            is VideoProgressEvent -> videoListener?.onVideoProgress(playerView, playerEvent.progress)
            is VideoQualitiesReadyEvent -> {
                videoListener?.onVideoQualitiesReady(playerView, playerEvent.qualities)
            }

            is VideoQualityChangeEvent -> {
                videoListener?.onVideoQualityChange(playerView, playerEvent.quality)
            }

            is VideoSeekEndEvent -> videoListener?.onVideoSeekEnd(playerView, playerEvent.time)
            is VideoSeekStartEvent -> videoListener?.onVideoSeekStart(playerView, playerEvent.time)
            is VideoStartEvent -> videoListener?.onVideoStart(playerView)
            is VideoSubtitlesChangeEvent -> {
                videoListener?.onVideoSubtitlesChange(playerView, playerEvent.subtitle)
            }

            is VideoSubtitlesReadyEvent -> {
                videoListener?.onVideoSubtitlesReady(playerView, playerEvent.subtitles)
            }

            is VideoTimeChangeEvent -> videoListener?.onVideoTimeChange(playerView, playerEvent.time)
            is AdClickEvent -> adListener?.onAdClick(playerView)
            is AdCompanionsReadyEvent -> adListener?.onAdCompanionsReady(playerView)
            is AdDurationChangeEvent -> adListener?.onAdDurationChange(playerView, playerEvent.duration)
            is PlayerEvent.AdEnd -> adListener?.onAdEnd(playerView, playerEvent)
            is AdImpressionEvent -> adListener?.onAdImpression(playerView)
            is PlayerEvent.AdLoaded -> adListener?.onAdLoaded(playerView, playerEvent)
            is AdPauseEvent -> adListener?.onAdPause(playerView)
            is AdPlayEvent -> adListener?.onAdPlay(playerView)
            is AdStartEvent -> adListener?.onAdStart(playerView, playerEvent.position, playerEvent.skippable)
            is AdTimeChangeEvent -> adListener?.onAdTimeChange(playerView, playerEvent.time)
            is AdContainerRequestEvent -> {
                // Builds the IMA controller only once, only when a view exists and the ads SDK is
                // available.
                val playerView = this.playerView
                if (playerView != null && Dailymotion.isAdsSdkAvailable() && imaAdController == null) {
                    imaAdController =
                        ImaWrapper(
                            DailymotionAds.isImaAvailable(),
                            ImaManager,
                            playerView,
                            playerCommandBridge,
                        ).also {
                            // The container is registered with the player view even if IMA is
                            // disabled; the manager is initialized with it only when enabled.
                            val adContainerView = AdContainerView(playerView.context)
                            playerView.registerAdContainerView(adContainerView, it)

                            if (it.isEnabled()) {
                                // Kept weakly, so the controller does not keep the container view
                                // reachable on its own.
                                it.adContainerViewRef = WeakReference(adContainerView)
                                it.getImaManager().initialize(
                                    adContainerView,
                                    PlayerStateBridge(it),
                                    PlayerActionBridge(it),
                                    ImaEventBridge(it),
                                )
                            }
                        }
                }
            }
            is UnhandledEvent -> {
                // NTD
            }
        }

        // Forwarding needs the web view; if none is stored, neither OMID nor IMA gets the event.
        playerWebView?.let { webView ->
            // Send events directly to Omid Manager if Omid is enabled.
            omidController?.let {
                if (it.isEnabled()) {
                    it.onPlayerEvent(webView, eventPayload)
                }
            }
            // An ad request sent to IMA uses the overriding ad tag URL when one is set.
            val payloadToSender = (adTagUrl?.takeIf { imaDebugHelper.isAdRequestEvent(eventPayload) } ?.let { adTagUrl ->
                    with(JSONObject()) {
                        // The replacement carries only these three keys, so the rest of the
                        // original ad request payload never reaches IMA; with adTagUrl null, or a
                        // payload that is not an ad request, IMA gets eventPayload unchanged.
                        put("event", "ima_ad_requested")
                        put("adTagUrl", adTagUrl)
                        put("vastLoadTimeout", 7990L)
                        toString()
                    }.also {
                        Logger.logDebug("Override PlayerWeb adTagUrl. Use instead: $adTagUrl")
                    }
                } ?: eventPayload)
            // IMA only sees events once an AdContainerRequestEvent has created the controller;
            // events handled before that are not delivered to it.
            imaAdController?.let { imaController ->
                if (imaController.isEnabled()) {
                    imaController.getImaManager().onPlayerEvent(webView, payloadToSender)
                }
            }
        }
    }

    // The PlayerView commands: each runs its Action on the player view that setupPlayer stored.
    fun applyParameters(parameters: PlayerParameters) = perform { ApplyParametersAction(it, parameters) }
    fun resume() = perform(::ResumeAction)
    fun pause() = perform(::PauseAction)
    fun setLoop(loop: Boolean) = perform { SetLoopAction(it, loop) }
    fun setMute(mute: Boolean) = perform { SetMuteAction(it, mute) }
    fun setCustomConfig(config: Map<String, String>) = perform { SetCustomConfigAction(it, config) }
    fun seekTo(position: Long) = perform { SeekAction(it, position) }
    fun setSubtitles(subtitles: String) = perform { SetSubtitlesAction(it, subtitles) }
    fun setQuality(quality: String) = perform { SetQualityAction(it, quality) }
    fun setScaleMode(scaleMode: String) = perform { SetScaleModeAction(it, scaleMode) }
    fun loadContent(video: String?, playlist: String?, startTime: Long?) =
        perform { LoadContentAction(it, video, playlist, startTime) }
    /**
     * Unlike the other commands, this uses the view passed in rather than the stored one, so it
     * does not depend on setupPlayer having run.
     */
    fun getState(view: PlayerView, callback: PlayerView.PlayerStateCallback) = PlayerStateRegistrar(view, callback)()
    /**
     * Asks the web player to toggle fullscreen; the answer returns as a FullscreenRequestEvent
     * handled above.
     */
    fun triggerFullscreenRequestedEvent() = perform(::RequestFullscreenToggleAction)
    fun notifyFullscreenChanged() = perform(::ToggleFlagAction)

    /**
     * Each action is built in two steps: it is first given the stored view, and the result is then
     * invoked with no arguments. For example, seekTo(30) builds SeekAction(view, 30) and runs it
     * at once. With no stored view, nothing is built or run.
     */
    private fun perform(action: (PlayerView) -> () -> Unit) {
        playerView?.let { action(it)() }
    }
}
