// Stand-in for the OM SDK's partner build (com.iab.omid.library.<partner>): a plain measurement
// service whose session sends its events to the OM SDK script in the session's WebView.
package com.iab.omid.library.dailymotion;

import android.content.Context;

public final class Omid {
    private static boolean active;

    public static void activate(Context applicationContext) {
        active = applicationContext != null;
    }

    public static boolean isActive() {
        return active;
    }

    public static String getVersion() {
        return "1.4.12";
    }
}
