// Stand-in for the OM SDK's partner build (com.iab.omid.library.<partner>): a plain measurement
// service whose session sends its events to the OM SDK script in the session's WebView.
package com.iab.omid.library.dailymotion.adsession.media;

import com.iab.omid.library.dailymotion.adsession.AdSession;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaEvents {
    private final AdSession adSession;

    private MediaEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static MediaEvents createMediaEvents(AdSession adSession) {
        return new MediaEvents(adSession);
    }

    /**
     * Only the duration is checked here, whereas the OM SDK's start also rejects a volume outside
     * 0 to 1.
     */
    public void start(float duration, float mediaPlayerVolume) {
        if (duration <= 0) {
            throw new IllegalArgumentException("Invalid Media duration");
        }
        try {
            publish("start", new JSONObject().put("duration", duration).put("mediaPlayerVolume", mediaPlayerVolume));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void firstQuartile() {
        publish("firstQuartile", new JSONObject());
    }

    public void midpoint() {
        publish("midpoint", new JSONObject());
    }

    public void thirdQuartile() {
        publish("thirdQuartile", new JSONObject());
    }

    public void complete() {
        publish("complete", new JSONObject());
    }

    private void publish(String event, JSONObject data) {
        adSession.publish("publishMediaEvent", event, data);
    }
}
