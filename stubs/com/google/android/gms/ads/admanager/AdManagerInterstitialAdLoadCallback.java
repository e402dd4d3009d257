// Stand-in for Google Mobile Ads' AdManagerInterstitialAdLoadCallback
// (com.google.android.gms.ads.admanager): the outcome of an interstitial load.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.LoadAdError;

public abstract class AdManagerInterstitialAdLoadCallback {
    public void onAdLoaded(AdManagerInterstitialAd ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
