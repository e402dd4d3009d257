/*
 * Passes the web player's IMA ad requests to the IMA SDK and plays the ads in a native container.
 * initialize must run first: it sets up the container, its controls and the AdsLoader held in
 * adsLoader. After that, onPlayerEvent turns an ima_ad_requested payload into an ads request on
 * that loader. When ads load, the loader's listener stores the ads manager on the container, wires
 * its errors and events, and inits it. onAdEvent starts the manager on LOADED and destroys it when
 * all ads complete. Errors and events reach the ImaCallback as JSON strings from the container's
 * encoder.
 */
package com.dailymotion.player.android.sdk.ads.ima

import android.webkit.WebView
import com.dailymotion.player.android.sdk.ads.AdsLogger
import com.dailymotion.player.android.sdk.ads.utils.AdsInternal
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import org.json.JSONObject

/**
 * Plays the web player's IMA ads natively: it requests the ad that the page asks for and plays it
 * in the ad container, reporting its events to the ImaCallback.
 */
@AdsInternal
object ImaManager {
    interface PlayerActionCallback {
        fun mute()
        fun unMute()
    }

    interface PlayerStateCallback {
        fun isInFullscreen(): Boolean
        fun isMuted(): Boolean
    }

    /**
     * Each initialize replaces this loader. It is null before the first initialize, and
     * onPlayerEvent's request is then dropped.
     */
    private var adsLoader: AdsLoader? = null

    internal fun initialize(
        adContainerView: AdContainerView,
        playerStateCallback: PlayerStateCallback,
        playerActionCallback: PlayerActionCallback,
        imaCallback: ImaCallback,
    ) {
        val sdkFactory = ImaSdkFactory.getInstance()
        adContainerView.initialize()
        adContainerView.adCallback = imaCallback
        // The display container takes the container view and its player adapter, and both the
        // controls and the loader use it.
        val adDisplayContainer = ImaSdkFactory.createAdDisplayContainer(adContainerView, adContainerView.videoAdPlayerAdapter)
        adContainerView.initializeControlsView(
            adDisplayContainer,
            sdkFactory,
            playerActionCallback,
            playerStateCallback.isMuted(),
            playerStateCallback.isInFullscreen(),
        )
        // The controls start hidden. They are shown on CONTENT_PAUSE_REQUESTED and hidden again on
        // CONTENT_RESUME_REQUESTED.
        adContainerView.showControlsView(false)
        adContainerView.resizeVideoView()
        adsLoader = sdkFactory.createAdsLoader(adContainerView.context, sdkFactory.createImaSdkSettings(), adDisplayContainer).apply {
            addAdErrorListener { imaCallback.adsLoaderError(adContainerView.jsonEncoder.encode("message" to it.error.message)) }
            addAdsLoadedListener { loaded ->
                val adsManager = loaded.adsManager
                adContainerView.adsManager = adsManager
                adsManager.addAdErrorListener { imaCallback.adsManagerError(adContainerView.jsonEncoder.encode("message" to it.error.message)) }
                adsManager.addAdEventListener { onAdEvent(adContainerView, imaCallback, it) }
                // init makes IMA prepare the ads; playback waits for the LOADED event handled in
                // onAdEvent.
                adsManager.init()
            }
        }
    }

    /** Requests the ad of the page's ad request event (ima_ad_requested). */
    fun onPlayerEvent(webView: WebView, eventPayload: String) {
        // A payload that is not a JSON object is ignored.
        val json = runCatching { JSONObject(eventPayload) }.getOrNull() ?: return
        if (json.optString("event") != "ima_ad_requested") return
        AdsLogger.logImaAction("requestAds: ${json.optString("adTagUrl")}")
        val request = ImaSdkFactory.getInstance().createAdsRequest().apply {
            adTagUrl = json.optString("adTagUrl")
            // When the payload has no vastLoadTimeout, the timeout is 8000 milliseconds.
            setVastLoadTimeout(json.optDouble("vastLoadTimeout", 8000.0).toFloat())
        }
        adsLoader?.requestAds(request)
    }

    private fun onAdEvent(adContainerView: AdContainerView, imaCallback: ImaCallback, event: AdEvent) {
        AdsLogger.logImaAction("adEvent: ${event.type}")
        val encoder = adContainerView.jsonEncoder
        when (event.type) {
            AdEvent.AdEventType.LOADED -> {
                imaCallback.adsLoaded()
                // The manager is started only once IMA reports the ad loaded.
                adContainerView.adsManager?.start()
            }
            AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> {
                adContainerView.showControlsView(true)
                imaCallback.contentPauseRequested()
            }
            AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> {
                adContainerView.showControlsView(false)
                imaCallback.contentResumeRequested()
            }
            AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
                imaCallback.allAdsCompleted()
                // The manager is destroyed and cleared, so the container holds no finished
                // manager.
                adContainerView.adsManager?.destroy()
                adContainerView.adsManager = null
            }
            AdEvent.AdEventType.CLICKED -> imaCallback.adClicked()
            AdEvent.AdEventType.STARTED -> {
                imaCallback.adStarted(encoder.encode("adId" to event.ad.adId, "position" to event.ad.adPodInfo.adPosition))
                imaCallback.adDurationChange(encoder.encode("duration" to event.ad.duration))
            }
            AdEvent.AdEventType.COMPLETED -> imaCallback.adComplete()
            AdEvent.AdEventType.FIRST_QUARTILE -> imaCallback.adFirstQuartile()
            AdEvent.AdEventType.MIDPOINT -> imaCallback.adMidPoint()
            AdEvent.AdEventType.THIRD_QUARTILE -> imaCallback.adThirdQuartile()
            AdEvent.AdEventType.SKIPPED -> imaCallback.adSkipped()
            // Pause and resume reach the callback from the container, which asked for them.
            else -> {}
        }
    }
}
