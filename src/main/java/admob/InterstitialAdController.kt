/*
 * Loads and shows one interstitial ad at a time for Flutter, acting as the HostApi handler and
 * reporting back through InterstitialAdFlutterApi. create wires the controller to the messenger.
 * The ad lives in interstitialAd: loadAd clears it and starts a new load, and a successful load
 * stores it and notifies Flutter. Dismissal or a failure to show clears it again. show and
 * tryToCloseAds need a current activity from activityProvider and do nothing without one.
 */
package admob

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import io.flutter.plugin.common.BinaryMessenger

class InterstitialAdController(
    private val context: Context,
    private val activityProvider: () -> Activity?,
    private val flutterApi: InterstitialAdFlutterApi
) : HostApi {
    companion object {
        fun create(
            context: Context,
            getActivity: () -> Activity?,
            messenger: BinaryMessenger,
        ): InterstitialAdController {
            val flutterApi = InterstitialAdFlutterApi(messenger)
            val instance =
                InterstitialAdController(
                    context,
                    getActivity,
                    flutterApi
                )
            HostApi.setUp(
                messenger,
                instance
            )
            return instance
        }
    }

    private var interstitialAd: AdManagerInterstitialAd? = null

    /**
     * Attached to each ad when it loads and detached in disposeAd, so callbacks from a dropped ad
     * no longer reach this controller.
     */
    private val fullScreenCallback = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            Log.d("InterstitialAd", "Ad was dismissed.")
            // A shown ad cannot be shown again, so it is dropped.
            disposeAd()
            flutterApi.onAdClosed {

            }
        }

        // The ad is cleared, but unlike on dismissal, Flutter is not told.
        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            Log.d("InterstitialAd", "Ad failed to show.")
            disposeAd()
        }

        override fun onAdShowedFullScreenContent() {
            Log.d("InterstitialAd", "Ad showed fullscreen content.")
        }

    }

    override fun tryToCloseAds() {
        Log.d("InterstitialAd", "tryCloseAds")
        val currentActivity = activityProvider.invoke() ?: return
        // Relaunch the current activity with CLEAR_TOP so anything above it is closed
        val intent = android.content.Intent(currentActivity, currentActivity::class.java)
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP)
        currentActivity.startActivity(intent)
    }

    override fun isLoaded(): IsLoadedResult {
        Log.d("InterstitialAd", "isLoaded")
        // True from a successful load until the ad is dismissed or fails to show, or loadAd clears it.
        return IsLoadedResult(interstitialAd != null)
    }

    /**
     * With no loaded ad nothing is shown and no error is raised.
     */
    override fun show() {
        Log.d("InterstitialAd", "show")
        val currentActivity = activityProvider.invoke() ?: return
        interstitialAd?.show(currentActivity)
    }

    override fun loadAd(input: LoadAdInput) {
        Log.d("InterstitialAd", "load")
        // The previous ad is cleared before the new request, so isLoaded reports false until
        // onAdLoaded runs.
        disposeAd()
        loadInterstitialAd(input.adUnitId)
    }

    private fun loadInterstitialAd(adUnitId: String) {
        // Sends a default request with no targeting; the result arrives later through the load
        // callback.
        AdManagerInterstitialAd.load(
            context,
            adUnitId,
            AdManagerAdRequest.Builder().build(),
            object : AdManagerInterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: AdManagerInterstitialAd) {
                    ad.setFullScreenContentCallback(fullScreenCallback)
                    interstitialAd = ad
                    flutterApi.onAdLoaded {

                    }
                }

                // A failed load is only logged, so interstitialAd stays null and Flutter is not
                // notified.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    Log.d("InterstitialAd", "onAdFailedToLoad$error")
                }
            })
    }

    private fun disposeAd() {
        interstitialAd?.setFullScreenContentCallback(null)
        interstitialAd = null
    }
}
