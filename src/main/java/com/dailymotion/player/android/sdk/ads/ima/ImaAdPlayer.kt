package com.dailymotion.player.android.sdk.ads.ima

import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import com.dailymotion.player.android.sdk.ads.AdsLogger
import java.util.Timer
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate

/**
 * Class to manage ima ads playback by using the video view.
 *
 * @property currentAd the currently loaded ad in this ad player.
 */
internal class ImaAdPlayer(
    @JvmField val videoView: DmImaVideoView?,
    private val audioManager: AudioManager?
) : VideoAdPlayer {

    /**
     * Non-null only while progress tracking runs, so a second prepare does not start a second
     * timer.
     */
    private var adTimer: Timer? = null
    /**
     * Listeners registered by IMA. Each notification goes to all of them in registration order.
     */
    @JvmField val callbacks = arrayListOf<VideoAdPlayer.VideoAdPlayerCallback>()

    @JvmField var currentAd: AdMediaInfo? = null
    var eventSender: AdPlayerListener? = null

    var mediaPlayer: MediaPlayer? = null
    var muted = false
    private var duration = 0
    @JvmField var savedPosition = 0

    init {
        // Set once at construction. playAd later replaces this listener with onAdCompleted for the
        // ad.
        videoView?.setOnCompletionListener {
            // let's tell IMA that content is finished playing.
            notifyContentCompleted(it)
        }
    }

    /**
     * Notifies the IMA SDK that the content is completed.
     *
     * @param mediaPlayer media player object for video view.
     */
    private fun notifyContentCompleted(mediaPlayer: MediaPlayer?) {
        AdsLogger.logImaAction("notifyImaOnContentCompleted")
        callbacks.forEach { callback -> callback.onContentComplete() }
    }

    /**
     * Notifies Ima SDK about ad error.
     *
     * @param mediaPlayer media player object for video view.
     * @param what error type id.
     * @param extra extra code to specify error.
     */
    private fun notifyAdError(
        mediaPlayer: MediaPlayer,
        what: Int,
        extra: Int
    ): Boolean {
        AdsLogger.logImaAction("notifyImaSdkAboutAdError")
        when (what) {
            MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> AdsLogger.logError("imaError: notifyImaSdkAboutAdError: MEDIA_ERROR_UNSUPPORTED")
            MediaPlayer.MEDIA_ERROR_TIMED_OUT -> AdsLogger.logError("imaError: notifyImaSdkAboutAdError: MEDIA_ERROR_TIMED_OUT")
        }
        // Passes currentAd, which is null if loadAd was never called.
        callbacks.forEach { callback -> callback.onError(currentAd) }
        // Returning true marks the error as handled, so MediaPlayer does not also fire the
        // completion listener.
        return true
    }

    /**
     * When a media player prepares for reading,
     * do initial setup like volume and start
     * ad tracking.
     */
    private fun onAdPrepared(mediaPlayer: MediaPlayer) {
        // Kept so release can drop the reference.
        this.mediaPlayer = mediaPlayer

        // we get the media player's duration for tracking
        // below and hold it.
        duration = mediaPlayer.duration

        // if we had a saved position,
        // continue from it.
        if (savedPosition > 0) {
            // Resumes after pauseAd, which stores the position. A value of 0 means the ad plays
            // from the start.
            mediaPlayer.seekTo(savedPosition)
        }

        // apply muted value.
        if (muted) {
            this.mediaPlayer?.setVolume(0F, 0F)
            muted = true
        } else {
            this.mediaPlayer?.setVolume(1F, 1F)
            muted = false
        }
        // Starts only after the seek and volume are applied, so playback begins at the right place
        // and level.
        mediaPlayer.start()
        AdsLogger.logImaAction("startAdTracking")
        // start a timer to send progression callbacks to Ima.
        if (adTimer == null) {
            adTimer = Timer().apply {
                // First tick 250 ms after start, then every 250 ms, which gives four progress
                // updates per second.
                schedule(AdProgressTask(this@ImaAdPlayer), 250L, 250L)
            }
        }
    }

    /**
     * When an ad media player completed its normal playback
     * we should stop tracking progressing.
     *
     * @param mediaPlayer the completed player.
     */
    private fun onAdCompleted(mediaPlayer: MediaPlayer) {
        savedPosition = 0
        AdsLogger.logImaAction("notifyImaSdkAboutAdEnded")
        savedPosition = 0
        adTimer?.cancel()
        adTimer = null
        callbacks.forEach { callback -> callback.onEnded(currentAd) }
    }

    override fun addCallback(callback: VideoAdPlayer.VideoAdPlayerCallback) {
        callbacks.add(callback)
    }

    /**
     * Null when there is no video view. Duration reads 0 until the ad has been prepared.
     */
    override fun getAdProgress() = videoView?.let {
        VideoProgressUpdate(
            it.currentPosition.toLong(),
            duration.toLong()
        )
    }

    override fun getVolume() = audioManager?.run {
        val currentVolumeLevel = getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        currentVolumeLevel * 100 / maxVolume
    } ?: 0

    override fun loadAd(ad: AdMediaInfo?, source: AdPodInfo?) {
        currentAd = ad
        if (source != null) {
            // Forwarded only when IMA supplies a source.
            eventSender?.onAdLoaded(source.adPosition, source.totalAds)
        }
    }

    override fun pauseAd(ad: AdMediaInfo?) {
        videoView?.apply {
            AdsLogger.logImaAction("pauseAd")
            // Reapplied in onAdPrepared on the next prepare, so playback resumes where it paused.
            savedPosition = currentPosition
            pause()
            AdsLogger.logImaAction("stopAdTracking")
            adTimer?.cancel()
            adTimer = null
        }
    }

    override fun playAd(ad: AdMediaInfo?) {
        videoView?.run {
            if (ad != null) {
                AdsLogger.logImaAction("playAd: ${ad.url}")
                // Listeners are attached after the URI. When ad is null, nothing is changed.
                setVideoURI(Uri.parse(ad.url))
                setOnPreparedListener {
                    onAdPrepared(it)
                }
                setOnErrorListener { mp, what, extra ->
                    notifyAdError(mp, what, extra)
                }
                setOnCompletionListener { mp ->
                    onAdCompleted(mp)
                }
            }
        }
    }

    /**
     * Resets per-ad state so the next ad starts at position 0. Registered callbacks are kept.
     */
    override fun release() {
        AdsLogger.logImaAction("release")
        adTimer?.cancel()
        adTimer = null
        mediaPlayer = null
        muted = false
        duration = 0
        savedPosition = 0
    }

    override fun removeCallback(callback: VideoAdPlayer.VideoAdPlayerCallback?) {
        callbacks.remove(callback)
    }

    /**
     * Stops only the progress tracking. savedPosition is left as it is.
     */
    override fun stopAd(ad: AdMediaInfo?) {
        AdsLogger.logImaAction("stopAd")
        AdsLogger.logImaAction("stopAdTracking")
        adTimer?.cancel()
        adTimer = null
    }
}
