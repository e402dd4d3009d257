package com.dailymotion.player.android.sdk.ads.omid

import com.dailymotion.player.android.sdk.ads.AdsLogger
import com.iab.omid.library.dailymotion.adsession.media.MediaEvents

internal object ThirdQuartileAction : (MediaEvents) -> Unit {
    override fun invoke(mediaEvents: MediaEvents): Unit = with(mediaEvents) {
        // Same pattern as the other quartile actions: the check on a first, then the named event.
        com.iab.omid.library.dailymotion.d.e_2.a(a)
        a.e.a("thirdQuartile")
        AdsLogger.logOmidAction("thirdQuartile")
    }
}
