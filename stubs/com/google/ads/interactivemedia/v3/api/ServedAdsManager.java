// Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): a plain ad service that lets the
// player SDK's ad code run; only the members that the project calls.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import java.util.ArrayList;
import java.util.List;

/**
 * The ads manager of one served ad: a blank video, alone in its pod, played by the app's
 * VideoAdPlayer. Its events follow what the player reports, on the main thread.
 */
class ServedAdsManager implements AdsManager, VideoAdPlayer.VideoAdPlayerCallback {
    private static final AdEvent.AdEventType[] QUARTILES = {
        AdEvent.AdEventType.FIRST_QUARTILE, AdEvent.AdEventType.MIDPOINT, AdEvent.AdEventType.THIRD_QUARTILE
    };

    private final VideoAdPlayer player;
    private final AdMediaInfo media = new AdMediaInfo("data:video/mp4;base64,");
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private double durationSeconds;
    private int quartilesReached = -1;

    private final AdPodInfo podInfo = new AdPodInfo() {
        public int getAdPosition() {
            return 1;
        }

        public int getTotalAds() {
            return 1;
        }
    };

    private final Ad ad = new Ad() {
        public String getAdId() {
            return "served-blank-ad";
        }

        public double getDuration() {
            return durationSeconds;
        }

        public AdPodInfo getAdPodInfo() {
            return podInfo;
        }
    };

    ServedAdsManager(VideoAdPlayer player) {
        this.player = player;
    }

    public void init() {
        player.addCallback(this);
        player.loadAd(media, podInfo);
        fire(AdEvent.AdEventType.LOADED);
    }

    public void start() {
        fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
        player.playAd(media);
    }

    public void pause() {
        player.pauseAd(media);
    }

    public void resume() {
        player.playAd(media);
    }

    public void destroy() {
        player.removeCallback(this);
        player.stopAd(media);
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void onAdProgress(AdMediaInfo info, VideoProgressUpdate progress) {
        if (progress.getDurationMs() <= 0) return;
        main.post(() -> {
            durationSeconds = progress.getDurationMs() / 1000.0;
            if (quartilesReached < 0) {
                quartilesReached = 0;
                fire(AdEvent.AdEventType.STARTED);
            }
            int quartile = (int) (4 * progress.getCurrentTimeMs() / progress.getDurationMs());
            while (quartilesReached < Math.min(quartile, 3)) fire(QUARTILES[quartilesReached++]);
        });
    }

    /**
     * Left empty, unlike the IMA SDK, which uses the end of content to play post-rolls; the served
     * pod holds one ad and nothing else.
     */
    public void onContentComplete() {}

    public void onEnded(AdMediaInfo info) {
        main.post(() -> {
            fire(AdEvent.AdEventType.COMPLETED);
            fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
            fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
        });
    }

    public void onError(AdMediaInfo info) {
        AdError error = new AdError("The ad's video could not be played");
        main.post(() -> {
            for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(errorListeners)) listener.onAdError(() -> error);
            fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
        });
    }

    /**
     * Only events of the blank ad's playback are fired here, so listeners never receive CLICKED or
     * SKIPPED, which the IMA SDK reports for real ads.
     */
    private void fire(AdEvent.AdEventType type) {
        AdEvent event = new AdEvent() {
            public AdEventType getType() {
                return type;
            }

            public Ad getAd() {
                return ad;
            }
        };
        for (AdEvent.AdEventListener listener : new ArrayList<>(eventListeners)) listener.onAdEvent(event);
    }
}
