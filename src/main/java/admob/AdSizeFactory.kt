/*
 * Turns a size map sent from Flutter into a Google Mobile Ads AdSize, chosen by its "kind" entry;
 * it returns null when the kind is unknown or a needed number is missing.
 */
package admob

import android.content.Context
import com.google.android.gms.ads.AdSize

internal object AdSizeFactory {

    fun toAdSize(
        context: Context,
        customSize: HashMap<Any, Any>,
    ): AdSize? {
        return buildAdSize(
            context,
            customSize
        )
    }

    private fun buildAdSize(
        context: Context,
        customSize: HashMap<Any, Any>
    ): AdSize? {
        // A missing or non-String kind yields null.
        val adSizeType = customSize["kind"] as? String ?: return null

        return if (adSizeType == "CUSTOM") {
            // Width and height must arrive as Int: {kind: CUSTOM, width: 320, height: 50} gives
            // AdSize(320, 50), while a Long width yields null.
            val width = customSize["width"] as? Int ?: return null
            val height = customSize["height"] as? Int ?: return null
            AdSize(width, height)
        } else if (adSizeType == AdSizeConstants.adaptiveBannerType) {
            val width = customSize["width"] as? Int ?: return null
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width)
        } else {
            when (adSizeType) {
                "BANNER" -> AdSize.BANNER
                "FULL_BANNER" -> AdSize.FULL_BANNER
                "LARGE_BANNER" -> AdSize.LARGE_BANNER
                "LEADERBOARD" -> AdSize.LEADERBOARD
                "MEDIUM_RECTANGLE" -> AdSize.MEDIUM_RECTANGLE
                else -> null
            }
        }
    }
}
