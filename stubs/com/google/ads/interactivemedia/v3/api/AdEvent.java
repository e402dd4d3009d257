// Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): a plain ad service that lets the
// player SDK's ad code run; only the members that the project calls.
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {
    AdEventType getType();

    Ad getAd();

    interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }

    enum AdEventType {
        LOADED,
        CONTENT_PAUSE_REQUESTED,
        CONTENT_RESUME_REQUESTED,
        ALL_ADS_COMPLETED,
        CLICKED,
        STARTED,
        COMPLETED,
        FIRST_QUARTILE,
        MIDPOINT,
        THIRD_QUARTILE,
        PAUSED,
        RESUMED,
        SKIPPED
    }
}
