/*
 * Builds the banner platform views that Flutter asks for. Each create call makes an ad manager
 * banner view and a method channel for it, and wires the channel's load, pause and resume
 * callbacks to that view. It then wraps both in a BannerView whose dispose releases them together.
 * The messenger is shared by every view; only the channel name differs from view to view.
 */
package admob

import android.content.Context
import android.view.View
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class BannerViewPlatformViewFactory(
    private val messenger: BinaryMessenger,
    containerView: View?
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    /**
     * Each view holds one banner ad view and its own channel, keyed by the view id; the channel's
     * load, pause and resume act on that ad view.
     */
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val adView = AdManagerAdView(context)
        val channel = BannerViewMethodChannel(
            context,
            MethodChannel(messenger, "plugins.asiaone.com/asiaone_admob/banner_view_$viewId")
        )
        // The third callback argument is ignored, and a null targeting map sends the request
        // without custom targeting.
        channel.setLoadAdCallback { adUnitId, adSize, _, customTargeting ->
            adView.setAdUnitId(adUnitId)
            adView.setAdSizes(adSize)
            val request = AdManagerAdRequest.Builder()
            customTargeting?.forEach { (key, value) -> request.addCustomTargeting(key, value) }
            adView.loadAd(request.build())
        }
        channel.setPauseCallback(adView::pause)
        channel.setResumeCallback(adView::resume)
        return BannerView(adView, channel)
    }
}

private class BannerView(private val adView: AdManagerAdView, private val channel: BannerViewMethodChannel) : PlatformView {
    override fun getView(): View = adView

    /**
     * Flutter calls this when the view is removed, so the channel is released along with the ad
     * view.
     */
    override fun dispose() {
        channel.dispose()
        adView.destroy()
    }
}
