// Stand-in for the OM SDK's partner build (com.iab.omid.library.<partner>): a plain measurement
// service whose session sends its events to the OM SDK script in the session's WebView.
package com.iab.omid.library.dailymotion.adsession;

import android.webkit.WebView;
import com.iab.omid.library.dailymotion.Omid;
import org.json.JSONObject;

public class AdSession {
    private final AdSessionContext context;
    private boolean started;
    private boolean finished;

    private AdSession(AdSessionContext context) {
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!Omid.isActive()) {
            throw new IllegalStateException("Method called before OM SDK activation");
        }
        return new AdSession(context);
    }

    public void start() {
        started = true;
        publish("startSession", null, new JSONObject());
    }

    public void finish() {
        publish("finishSession", null, new JSONObject());
        finished = true;
    }

    /** Hands an event to the OM SDK script in the session's WebView, while the session runs. */
    public void publish(String method, String event, JSONObject data) {
        if (!started || finished) {
            throw new IllegalStateException("AdSession is not started or already finished");
        }
        WebView webView = context.webView;
        String args = (event == null ? "" : JSONObject.quote(event) + ", ") + data;
        webView.loadUrl("javascript:omidBridge." + method + "(" + args + ")");
    }
}
