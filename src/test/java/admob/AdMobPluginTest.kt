/*
 * Drives the plugin through a Robolectric-run example app in the way the Dart side would. It sends
 * Pigeon messages on named channels and method calls on a banner view's channel. Each helper idles
 * the app before reading the reply, so posted work and callbacks have run. The tests then check
 * the replies, the created views, the messages Dart received, and the settings held by the
 * MobileAds and PrebidMobile SDKs.
 */
package admob

import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.ads.MobileAds
import example.DartCodec
import example.ExampleApp
import example.MethodResult
import example.PigeonValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.PrebidMobile
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdMobPluginTest {
    private val app = ExampleApp(out = {})

    /**
     * The channel name is the prefix, then "Asiaone", the api name, a dot and the method. For
     * example, ("AdmobHostApi", "setTestDeviceIds") gives
     * "dev.flutter.pigeon.asiaone_admob.AsiaoneAdmobHostApi.setTestDeviceIds". With no arguments,
     * the message is null rather than an empty list.
     */
    private fun send(api: String, method: String, vararg args: Any?): Any? {
        val reply = app.dart.send("dev.flutter.pigeon.asiaone_admob.Asiaone$api.$method", args.toList().ifEmpty { null })
        app.idle()
        return reply.value
    }

    /**
     * The "_1" suffix matches view id 1, so a test must create the banner view with that id before
     * calling this.
     */
    private fun banner(method: String, arguments: Any?): MethodResult? {
        val reply = app.dart.invoke("plugins.asiaone.com/asiaone_admob/banner_view_1", method, arguments)
        app.idle()
        return reply.value
    }

    /**
     * Counts the calls the plugin made to Dart on one interstitial callback channel, so a test can
     * assert how many times it fired.
     */
    private fun received(method: String) =
        app.dart.received.count { it.first == "dev.flutter.pigeon.asiaone_admob.AsiaoneAdmobInterstitialAdFlutterApi.$method" }

    @Test
    fun bannerViewLoadsItsSizeAndTargetingAndAnswersPauseAndResume() {
        // The view is created with id 1, which ties it to the "banner_view_1" channel that
        // banner() uses.
        val view = app.engine.createView("plugins.asiaone.com/asiaone_admob/banner_view", 1, DartCodec.encodeMessage(null)).view
        val size = mapOf("kind" to "CUSTOM", "width" to 300, "height" to 100)
        val load = mapOf("adUnitId" to "/1/banner", "adSize" to size, "customTargeting" to mapOf("section" to "news"))

        assertEquals(MethodResult.Success(null), banner("load", load))
        val ad = (view as ViewGroup).getChildAt(0) as TextView
        // The loaded ad shows its unit id, its custom size as width x height and each targeting
        // pair as key=value.
        assertEquals("/1/banner 300x100 section=news", ad.text.toString())
        assertEquals(100, ad.layoutParams.height)
        assertEquals(MethodResult.Success(null), banner("pause", null))
        assertEquals(MethodResult.Success(null), banner("resume", null))
    }

    @Test
    fun bannerLoadWithoutAdUnitIdAnswersItsError() {
        app.engine.createView("plugins.asiaone.com/asiaone_admob/banner_view", 1, DartCodec.encodeMessage(null))
        // Without an adUnitId the load call answers an error rather than throwing, with this code
        // and message.
        val error = MethodResult.Error("-10", "_load argument not provide!", null)
        assertEquals(error, banner("load", mapOf("adSize" to mapOf("kind" to "BANNER"))))
    }

    @Test
    fun adaptiveBannerAdSizeIsComputedFromTheWidth() {
        // The reply is a one-element list holding the size. Its first two fields are the kind and
        // the width, and the width comes back as a Long.
        val size = (send("AdmobHostApi", "adaptiveBannerAdSize", PigeonValue(128, listOf(320))) as List<*>).single() as PigeonValue
        assertEquals(listOf("ADAPTIVE_BANNER", 320L), size.fields.take(2))
    }

    @Test
    fun setTestDeviceIdsReachesTheRequestConfiguration() {
        // A call with no return value answers a list holding a single null.
        assertEquals(listOf(null), send("AdmobHostApi", "setTestDeviceIds", PigeonValue(129, listOf(listOf("device-1")))))
        assertEquals(listOf("device-1"), MobileAds.getRequestConfiguration().testDeviceIds)
    }

    @Test
    fun interstitialLoadsShowsAndTellsDartOfLoadingAndClosing() {
        send("AdmobInterstitialAdHostApi", "loadAd", PigeonValue(129, listOf("/1/interstitial")))
        assertEquals(1, received("onAdLoaded"))
        assertEquals(listOf(PigeonValue(128, listOf(true))), send("AdmobInterstitialAdHostApi", "isLoaded"))

        send("AdmobInterstitialAdHostApi", "show")
        val ad = ShadowDialog.getLatestDialog()
        assertTrue(ad.isShowing)
        // The back press dismisses the dialog, and idling lets the close callback reach Dart.
        ad.onBackPressed()
        app.idle()
        assertEquals(1, received("onAdClosed"))
        // a shown ad is spent
        assertEquals(listOf(PigeonValue(128, listOf(false))), send("AdmobInterstitialAdHostApi", "isLoaded"))
    }

    @Test
    fun aFailedInterstitialLoadLeavesNoAd() {
        send("AdmobInterstitialAdHostApi", "loadAd", PigeonValue(129, listOf("/1/interstitial")))
        // The second load, with an empty unit id, fails. onAdLoaded stays at one and the ad from
        // the first load is no longer held.
        send("AdmobInterstitialAdHostApi", "loadAd", PigeonValue(129, listOf("")))
        assertEquals(1, received("onAdLoaded"))
        assertEquals(listOf(PigeonValue(128, listOf(false))), send("AdmobInterstitialAdHostApi", "isLoaded"))
    }

    @Test
    fun tryToCloseAdsRestartsTheCurrentActivityOnTop() {
        send("AdmobInterstitialAdHostApi", "tryToCloseAds")
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(app.activity.javaClass.name, intent.component?.className)
        // The restart intent must carry FLAG_ACTIVITY_CLEAR_TOP, which is checked with a bitwise
        // and.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun prebidSettingsReachTheSdkAndInitializeAnswers() {
        send("AdmobPrebidHostApi", "setCustomPrebidServerUrl", PigeonValue(129, listOf("https://prebid.test/auction")))
        send("AdmobPrebidHostApi", "setTimeoutMillis", PigeonValue(130, listOf(3000)))
        send("AdmobPrebidHostApi", "setAccountId", PigeonValue(128, listOf("account-1")))
        assertEquals("https://prebid.test/auction", PrebidMobile.getPrebidServerHost().hostUrl)
        assertEquals(3000, PrebidMobile.getTimeoutMillis())
        assertEquals("account-1", PrebidMobile.getPrebidServerAccountId())
        assertEquals(listOf(null), send("AdmobPrebidHostApi", "initialize"))
    }

    @Test
    fun prebidInitializeAnswersTheFailuresDescription() {
        // An empty server URL leaves no host set, so initialize fails.
        send("AdmobPrebidHostApi", "setCustomPrebidServerUrl", PigeonValue(129, listOf("")))
        val reply = send("AdmobPrebidHostApi", "initialize") as List<*>
        // A failed call answers a list whose first two items are the error's class name and its
        // description.
        assertEquals(listOf("Throwable", "java.lang.Throwable: No Prebid server host URL is set"), reply.take(2))
    }

    @Test
    fun detachingClearsTheChannels() {
        // Destroying the engine detaches the plugin, after which each listed channel must have no
        // handler left.
        app.engine.destroy()
        for (channel in listOf("AdmobHostApi.setTestDeviceIds", "AdmobInterstitialAdHostApi.show", "AdmobPrebidHostApi.initialize")) {
            assertFalse(app.engine.hasHandler("dev.flutter.pigeon.asiaone_admob.Asiaone$channel"))
        }
    }
}
