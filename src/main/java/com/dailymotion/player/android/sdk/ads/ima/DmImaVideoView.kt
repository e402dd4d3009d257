/*
 * Plays video like a plain VideoView, adding only size logging. Each time the view's size changes,
 * it writes the new and old width and height to the ads logger.
 */
package com.dailymotion.player.android.sdk.ads.ima

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView
import com.dailymotion.player.android.sdk.ads.AdsLogger
import com.dailymotion.player.android.sdk.ads.utils.AdsInternal

/**
 * A [VideoView] with convenient logs.
 */
@AdsInternal
class DmImaVideoView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : VideoView(context, attrs) {
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The superclass runs first, and the logging comes after so it has no effect on layout.
        super.onSizeChanged(w, h, oldw, oldh)
        AdsLogger.logImaAction("==> DmImaVideoView size changed: {")
        AdsLogger.logImaAction("==>\t w=$w")
        AdsLogger.logImaAction("==>\t h=$h")
        AdsLogger.logImaAction("==>\t oldw=$oldw")
        AdsLogger.logImaAction("==>\t oldh=$oldh")
        AdsLogger.logImaAction("==> }")
    }
}
