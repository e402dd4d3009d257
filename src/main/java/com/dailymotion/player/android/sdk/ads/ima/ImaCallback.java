/*
 * Listener for ad lifecycle events, marked as public API, that covers loading, start, progress,
 * quartiles, pause and resume, skip, completion, errors, fullscreen changes and requests to pause
 * or resume content. Durations, positions, progress and errors arrive as strings.
 */
package com.dailymotion.player.android.sdk.ads.ima;

import com.dailymotion.player.android.sdk.ads.utils.PublicApi;

@PublicApi
public interface ImaCallback {

    void adClicked();

    void adComplete();

    void adDurationChange(String adDuration);

    void adSkipped();

    void adStarted(String adPosition);

    void adProgress(String adProgress);

    void adPause();

    void adResume();

    void allAdsCompleted();

    void adsLoaderError(String loaderError);

    void adsManagerError(String adsManagerError);

    void adsLoaded();

    void adFirstQuartile();

    void adMidPoint();

    void adThirdQuartile();

    void onEnterFullscreen();

    void onExitFullscreen();

    void contentPauseRequested();

    void contentResumeRequested();
}
