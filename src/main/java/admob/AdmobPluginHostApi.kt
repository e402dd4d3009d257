package admob

import android.content.Context
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import io.flutter.plugin.common.BinaryMessenger

/**
 * Serves AdmobHostApi: the test device ids of every ad request, and the adaptive banner size for a
 * width. (Its file name differs from AdMobPlugin.kt in more than case.)
 */
class AdmobPlugin(private val context: Context) : AdmobHostApi {
    companion object {
        /**
         * Creates the handler and registers it as the AdmobHostApi handler on the messenger.
         */
        fun create(context: Context, messenger: BinaryMessenger): AdmobPlugin {
            val instance = AdmobPlugin(context)
            AdmobHostApi.setUp(messenger, instance)
            return instance
        }
    }

    /**
     * A new configuration holding only the test ids replaces the one set in MobileAds.
     */
    override fun setTestDeviceIds(input: SetTestDeviceIdsInput) {
        MobileAds.setRequestConfiguration(
            RequestConfiguration.Builder().setTestDeviceIds(input.testDeviceIds).build()
        )
    }

    override fun adaptiveBannerAdSize(input: AdaptiveBannerAdSizeInput): SizeResult {
        // toInt truncates the width, so 360.9 asks for a 360-wide banner.
        val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, input.width.toInt())
        return SizeResultFactory.createSizeResult(AdSizeConstants.adaptiveBannerType, adSize.width, adSize.height)
    }
}
