/*
 * Implements ImaCallback by turning each native IMA callback into a command that the wrapper's
 * CommandSender sends to the web player. Callbacks without arguments send a NamedAdEvent that
 * carries only an event name. Callbacks with a String argument wrap it in the matching bridge
 * event type. The content pause and resume requests also set imaWrapper.isActive and move the
 * player's web view behind or in front. The player view is held weakly, so calls that need it do
 * nothing once it is gone.
 */
package com.dailymotion.player.android.sdk.ima

import com.dailymotion.player.android.sdk.ads.ima.ImaCallback
import com.dailymotion.player.android.sdk.webview.bridge.AdErrorEvent
import com.dailymotion.player.android.sdk.webview.bridge.AdsManagerErrorEvent
import com.dailymotion.player.android.sdk.webview.bridge.BaseAdEvent
import com.dailymotion.player.android.sdk.webview.bridge.DurationChangeEvent
import com.dailymotion.player.android.sdk.webview.bridge.ImpressionEvent
import com.dailymotion.player.android.sdk.webview.bridge.TimeUpdateEvent

/**
 * Hands the native ad's events to the web player as `ima` commands, and puts the player's web view
 * behind the ad while it plays.
 */
internal class ImaEventBridge(private val imaWrapper: ImaWrapper) : ImaCallback {
    /**
     * Builds its JSON from the event name alone and sends it as is. The !! throws if BaseAdEvent
     * left eventJson null.
     */
    private class NamedAdEvent(name: String) : BaseAdEvent(buildEventJson(name)) {
        override fun toPayloadJson(): String = eventJson!!
    }

    private fun send(event: BaseAdEvent) = imaWrapper.commandSender.sendCommand(event)

    private fun send(name: String) = send(NamedAdEvent(name))

    override fun adClicked() = send("ad_click")
    override fun adComplete() = send("ad_end")
    override fun adDurationChange(adDuration: String) = send(DurationChangeEvent(adDuration))
    override fun adSkipped() = send("ad_skipped")
    override fun adStarted(adPosition: String) = send(ImpressionEvent(adPosition))
    override fun adProgress(adProgress: String) = send(TimeUpdateEvent(adProgress))
    override fun adPause() = send("ad_pause")
    /**
     * A resumed ad is reported to the page as "ad_play", the page's own name for it.
     */
    override fun adResume() = send("ad_play")
    override fun allAdsCompleted() = send("ad_allcompleted")
    override fun adsLoaderError(loaderError: String) = send(AdErrorEvent(loaderError))
    override fun adsManagerError(adsManagerError: String) = send(AdsManagerErrorEvent(adsManagerError))
    override fun adsLoaded() = send("ad_loaded")
    override fun adFirstQuartile() = send("ad_firstquartile")
    override fun adMidPoint() = send("ad_midpoint")
    override fun adThirdQuartile() = send("ad_thirdquartile")
    /**
     * Entering and exiting fullscreen both trigger the same fullscreen request event on the player
     * view.
     */
    override fun onEnterFullscreen() { imaWrapper.playerViewRef.get()?.triggerFullscreenRequestedEvent() }
    override fun onExitFullscreen() { imaWrapper.playerViewRef.get()?.triggerFullscreenRequestedEvent() }

    override fun contentPauseRequested() {
        // Marks an ad as playing and moves the web view behind before the page hears of the pause.
        imaWrapper.isActive = true
        imaWrapper.playerViewRef.get()?.sendPlayerWebViewToBack()
        send("ad_contentpauserequested")
    }

    override fun contentResumeRequested() {
        // Clears the ad flag and brings the web view back to the front before the page is told to
        // resume.
        imaWrapper.isActive = false
        imaWrapper.playerViewRef.get()?.bringPlayerWebViewToFront()
        send("ad_contentresumerequested")
    }
}
