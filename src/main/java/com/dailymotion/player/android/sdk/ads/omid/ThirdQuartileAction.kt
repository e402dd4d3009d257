/*
 * Reports the third quartile through the given OMID media events, then logs it; the object itself
 * is the function to call.
 */
package com.dailymotion.player.android.sdk.ads.omid

import com.dailymotion.player.android.sdk.ads.AdsLogger
import com.iab.omid.library.dailymotion.adsession.media.MediaEvents

internal object ThirdQuartileAction : (MediaEvents) -> Unit {
    override fun invoke(mediaEvents: MediaEvents): Unit = with(mediaEvents) {
        thirdQuartile()
        AdsLogger.logOmidAction("thirdQuartile")
    }
}
