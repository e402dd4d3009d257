package com.dailymotion.player.android.sdk.ads.omid

import com.dailymotion.player.android.sdk.ads.AdsLogger
import com.iab.omid.library.dailymotion.adsession.media.MediaEvents
import org.json.JSONObject

internal object StartAction : (MediaEvents) -> Unit {
    override fun invoke(mediaEvents: MediaEvents): Unit = with(mediaEvents) {
        val duration = OmidManager.adDuration
        // The start event needs a positive duration. Zero or a negative value throws before
        // anything is published.
        if (duration <= 0F) throw IllegalArgumentException("Invalid Media duration")
        com.iab.omid.library.dailymotion.d.e_2.a(this.a)
        val obj = JSONObject().apply {
            com.iab.omid.library.dailymotion.d.b_2.a(this, "duration", duration)
            com.iab.omid.library.dailymotion.d.b_2.a(this, "mediaPlayerVolume", 1F)
            com.iab.omid.library.dailymotion.d.b_2.a(this, "deviceVolume", com.iab.omid.library.dailymotion.b.f_2.a().a)
        }
        // Publishes the start event with the duration, a fixed player volume of 1 and the device
        // volume.
        com.iab.omid.library.dailymotion.b.e_2.a(a.e.c(), "publishMediaEvent", "start", obj)
        AdsLogger.logOmidAction("start duration=${OmidManager.adDuration}")
    }
}
