package com.dailymotion.player.android.sdk.ads.omid

import com.dailymotion.player.android.sdk.ads.AdsLogger
import com.iab.omid.library.dailymotion.adsession.media.MediaEvents

internal object StartAction : (MediaEvents) -> Unit {
    override fun invoke(mediaEvents: MediaEvents): Unit = with(mediaEvents) {
        val duration = OmidManager.adDuration
        // The start event needs a positive duration. Zero or a negative value throws before
        // anything is published.
        if (duration <= 0F) throw IllegalArgumentException("Invalid Media duration")
        // Publishes the start event with the duration and a fixed player volume of 1.
        start(duration, 1F)
        AdsLogger.logOmidAction("start duration=${OmidManager.adDuration}")
    }
}
