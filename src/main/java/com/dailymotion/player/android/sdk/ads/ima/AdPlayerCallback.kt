package com.dailymotion.player.android.sdk.ads.ima

import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate

/**
 * Follows the ad player on the container: progress and countdown on the controls, progress to the
 * ad callback. Progress arrives on the player's timer thread, so it hops to the main thread.
 */
internal class AdPlayerCallback(private val adContainerView: AdContainerView) : VideoAdPlayer.VideoAdPlayerCallback {
    override fun onAdProgress(adMediaInfo: AdMediaInfo?, videoProgressUpdate: VideoProgressUpdate) {
        // Read before posting, so the posted block uses these values.
        val current = videoProgressUpdate.currentTimeMs
        val duration = videoProgressUpdate.durationMs
        adContainerView.mainThreadDispatcher.post {
            adContainerView.controlsView?.apply {
                setProgress(current.toInt(), duration.toInt())
                setCountdownText(current, duration)
            }
            // The callback gets seconds: 15000 ms gives 15.0.
            adContainerView.adCallback?.adProgress(
                adContainerView.jsonEncoder.encode("time" to current / 1000.0, "duration" to duration / 1000.0)
            )
        }
    }

    /**
     * Ending and errors are not acted on here.
     */
    override fun onContentComplete() {}

    override fun onEnded(adMediaInfo: AdMediaInfo?) {}

    override fun onError(adMediaInfo: AdMediaInfo?) {}
}
