// Stand-in for the OM SDK's partner build (com.iab.omid.library.<partner>): a plain measurement
// service whose session sends its events to the OM SDK script in the session's WebView.
package com.iab.omid.library.dailymotion.adsession;

import android.webkit.WebView;

public final class AdSessionContext {
    final Partner partner;
    final WebView webView;

    private AdSessionContext(Partner partner, WebView webView) {
        this.partner = partner;
        this.webView = webView;
    }

    public static AdSessionContext createJavascriptAdSessionContext(
            Partner partner, WebView webView, String contentUrl, String customReferenceData) {
        // Drops contentUrl and customReferenceData, which the OM SDK context keeps.
        return new AdSessionContext(partner, webView);
    }
}
