// Stand-in for Google Mobile Ads' FullScreenContentCallback (com.google.android.gms.ads): what a
// full-screen ad tells of its showing and dismissal.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
