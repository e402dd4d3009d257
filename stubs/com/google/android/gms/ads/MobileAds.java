// Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms.ads): the SDK's global request
// configuration, and the registration of web views that show ads.
package com.google.android.gms.ads;

import android.webkit.WebView;

public class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    /** Registers a web view whose pages show ads; the stand-in serves no ads into pages, so it keeps nothing. */
    public static void registerWebView(WebView webView) {
    }
}
