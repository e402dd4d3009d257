// Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): a plain ad service that lets the
// player SDK's ad code run; only the members that the project calls.
package com.google.ads.interactivemedia.v3.api;

public interface AdErrorEvent {
    AdError getError();

    interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }
}
