/*
 * A frame layout that holds an ad video view and an ad controls overlay, both inflated from a
 * layout. It sends control actions to the video view, the IMA ads manager and the ad callback.
 * initialize() must run first, because mute and unmute act only through the player adapter it
 * builds. initializeControlsView() then sets the adapter's muted flag, sets up the controls and
 * registers them with IMA. Each public action changes playback first and then switches the button
 * the controls show.
 */
package com.dailymotion.player.android.sdk.ads.ima

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.dailymotion.player.android.sdk.ads.AdsLogger
import com.dailymotion.player.android.sdk.ads.R
import com.dailymotion.player.android.sdk.ads.utils.AdsInternal

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.FriendlyObstructionPurpose
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory

@AdsInternal
internal class AdContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Null until initialize() runs and again after release(); while it is null, mute and unmute do
     * nothing.
     */
    var videoAdPlayerAdapter: ImaAdPlayer? = null
    internal var adCallback: ImaCallback? = null
    internal var adsManager: AdsManager? = null

    internal var controlsView: AdControlsView? = null
    internal var videoView: DmImaVideoView? = null

    internal val jsonEncoder = JsonEncoder()
    /**
     * A Handler bound to the main looper, so any work posted through it runs on the UI thread.
     */
    internal val mainThreadDispatcher = Handler(Looper.getMainLooper())

    init {
        LayoutInflater.from(context).inflate(R.layout.dm_sdk_ads_container_view, this, true)
        videoView = findViewById(R.id.videoView)
        // Clears the media controller so that only the custom overlay controls sit on top of the
        // video.
        videoView?.setMediaController(null)
        controlsView = findViewById(R.id.adControlsView)
    }

    //region Ad Player Controls emission
    internal fun initialize() {
        // The audio service may come back null, so the cast is nullable and the adapter receives
        // whatever was returned.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        videoAdPlayerAdapter = ImaAdPlayer(videoView, audioManager).apply {
            // The listener and the callback both take this container, which lets player events
            // reach its fields.
            eventSender = AdPlayerListener(this@AdContainerView)
            addCallback(AdPlayerCallback(this@AdContainerView))
        }
    }

    private fun unMuteAd() {
        videoAdPlayerAdapter?.apply {
            // The volume and the muted flag change only when a media player exists; otherwise the
            // call has no effect.
            mediaPlayer?.let {
                it.setVolume(1.0f, 1.0f)
                muted = false
            }
        }
    }

    private fun muteAd() {
        videoAdPlayerAdapter?.apply {
            mediaPlayer?.let {
                it.setVolume(0.0f, 0.0f)
                muted = true
            }
        }
    }

    private fun resumeAd() {
        videoView?.start()
        adsManager?.resume()
        adCallback?.adResume()
    }

    private fun pauseAd() {
        // The view, the ads manager and the callback are handled in that order; any of them that
        // is null is skipped.
        videoView?.pause()
        adsManager?.pause()
        adCallback?.adPause()
    }

    fun mute() {
        muteAd()
        controlsView?.showMutedButton()
    }

    fun unMute() {
        unMuteAd()
        controlsView?.showUnMuteButton()
    }

    fun resume() {
        resumeAd()
        controlsView?.showPauseButton()
    }

    fun pause() {
        pauseAd()
        controlsView?.showPlayButton()
    }

    fun showEnterFullscreenButton() {
        controlsView?.showEnterFullscreenButton()
    }

    fun showExitFullscreenButton() {
        controlsView?.showExitFullscreenButton()
    }

    /**
     * Releases the ad player adapter and drops the reference to it.
     */
    internal fun release() {
        // After this, mute and unmute become no-ops until initialize() builds a new adapter.
        videoAdPlayerAdapter?.release()
        videoAdPlayerAdapter = null
    }

    fun enterFullscreen() {
        // Only the callback is notified; the fullscreen button is switched separately through
        // showExitFullscreenButton().
        adCallback?.onEnterFullscreen()
    }

    fun exitFullscreen() {
        adCallback?.onExitFullscreen()
    }

    internal fun initializeControlsView(
        adDisplayContainer: AdDisplayContainer,
        sdkFactory: ImaSdkFactory,
        playerActionCallback: ImaManager.PlayerActionCallback? = null,
        isMuted: Boolean,
        isFullscreen: Boolean
    ) {
        // Sets only the muted flag here; the media player volume is not changed.
        videoAdPlayerAdapter?.apply {
            AdsLogger.logDebug("VideoAdPlayerAdapter.updateAdMuteState: $isMuted")
            muted = isMuted
        }
        controlsView?.let {
            it.initialize(
                false,
                isMuted,
                // The enter icon shows while the player is not fullscreen.
                !isFullscreen,
                AdControlsCallback(this, playerActionCallback)
            )

            // Registration happens only when the controls view was found during inflation.
            registerAdControlsViewForIMA(adDisplayContainer, sdkFactory, it)
        }
    }

    /**
     * Registers the overlay root and each of its controls as friendly video-control obstructions,
     * so IMA does not count them as covering the ad when it measures viewability. Every new
     * control drawn over the ad needs its own registration here.
     */
    private fun registerAdControlsViewForIMA(
        adDisplayContainer: AdDisplayContainer,
        sdkFactory: ImaSdkFactory,
        controlsView: AdControlsView
    ) {
        // Registers the controls as friendly obstructions for the video controls.
        val adVideoControls = FriendlyObstructionPurpose.VIDEO_CONTROLS
        adDisplayContainer.registerFriendlyObstruction(
            sdkFactory.createFriendlyObstruction(
                controlsView, adVideoControls, "Stack for video controls"
            )
        )
        adDisplayContainer.registerFriendlyObstruction(
            sdkFactory.createFriendlyObstruction(
                controlsView.playPauseButton,
                adVideoControls,
                "Ad player play pause button"
            )
        )
        adDisplayContainer.registerFriendlyObstruction(
            sdkFactory.createFriendlyObstruction(
                controlsView.toggleSoundButton,
                adVideoControls,
                "Ad player mute unmute button"
            )
        )
        adDisplayContainer.registerFriendlyObstruction(
            sdkFactory.createFriendlyObstruction(
                controlsView.toggleFullscreenButton,
                adVideoControls,
                "Ad player fullscreen enter exit button"
            )
        )
        adDisplayContainer.registerFriendlyObstruction(
            sdkFactory.createFriendlyObstruction(
                controlsView.progressBar, adVideoControls, "Ad progress bar"
            )
        )
        adDisplayContainer.registerFriendlyObstruction(
            sdkFactory.createFriendlyObstruction(
                controlsView.countdownTextView,
                adVideoControls,
                "Ad countdown label"
            )
        )
        adDisplayContainer.registerFriendlyObstruction(
            sdkFactory.createFriendlyObstruction(
                controlsView.adPodTextView, adVideoControls, "Ad number position label"
            )
        )
    }

    internal fun showControlsView(isVisible: Boolean) {
        controlsView?.let {
            // Brought to the front so the overlay draws above the video view; GONE removes it from
            // layout instead of only hiding it.
            this.bringChildToFront(it)
            it.visibility = if (isVisible) View.VISIBLE else View.GONE
        }
    }

    fun resizeVideoView() {
        videoView?.let {
            // Expects the video view to be a direct child of this FrameLayout, so its params cast
            // to FrameLayout.LayoutParams; it is then centred and stretched to fill the container.
            it.layoutParams = (it.layoutParams as LayoutParams).apply {
                gravity = Gravity.CENTER
                width = LayoutParams.MATCH_PARENT
                height = LayoutParams.MATCH_PARENT
            }
        }
    }
    //endregion
}
