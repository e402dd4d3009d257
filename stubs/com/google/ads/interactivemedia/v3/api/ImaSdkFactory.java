// Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): a plain ad service that lets the
// player SDK's ad code run; only the members that the project calls.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import java.util.ArrayList;
import java.util.List;

public class ImaSdkFactory {
    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    public static ImaSdkFactory getInstance() {
        return INSTANCE;
    }

    public static AdDisplayContainer createAdDisplayContainer(ViewGroup container, VideoAdPlayer player) {
        List<FriendlyObstruction> obstructions = new ArrayList<>();
        return new AdDisplayContainer() {
            public void registerFriendlyObstruction(FriendlyObstruction friendlyObstruction) {
                obstructions.add(friendlyObstruction);
            }

            public VideoAdPlayer getPlayer() {
                return player;
            }
        };
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new ImaSdkSettings();
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequest();
    }

    /** A loader that serves one short blank ad for each request with an ad tag. */
    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, AdDisplayContainer container) {
        List<AdsLoader.AdsLoadedListener> loadedListeners = new ArrayList<>();
        List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
        return new AdsLoader() {
            public void addAdsLoadedListener(AdsLoadedListener listener) {
                loadedListeners.add(listener);
            }

            public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
                errorListeners.add(listener);
            }

            public void requestAds(AdsRequest request) {
                if (request.getAdTagUrl() == null || request.getAdTagUrl().isEmpty()) {
                    AdError error = new AdError("Ad tag url must non-null and non empty");
                    for (AdErrorEvent.AdErrorListener listener : errorListeners) listener.onAdError(() -> error);
                    return;
                }
                // Unlike the IMA SDK, which fetches the ad tag's response over the network and
                // answers later, this stub gives any non-empty tag one blank ad at once and calls
                // each listener before requestAds returns.
                AdsManager manager = new ServedAdsManager(container.getPlayer());
                for (AdsLoadedListener listener : loadedListeners) listener.onAdsManagerLoaded(() -> manager);
            }
        };
    }

    public FriendlyObstruction createFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        return new FriendlyObstruction() {
            public View getView() {
                return view;
            }

            public FriendlyObstructionPurpose getPurpose() {
                return purpose;
            }

            public String getDetailedReason() {
                return detailedReason;
            }
        };
    }
}
