package com.dailymotion.player.android.sdk.ads.ima

/**
 * Shows the loaded ad's place in its pod ("ad x of y") on the container's controls.
 */
internal class AdPlayerListener(private val adContainerView: AdContainerView) {
    fun onAdLoaded(adPosition: Int, totalAds: Int) {
        // Posted to the main thread since the controls are views.
        adContainerView.mainThreadDispatcher.post {
            adContainerView.controlsView?.setAdPod(adPosition, totalAds)
        }
    }
}
