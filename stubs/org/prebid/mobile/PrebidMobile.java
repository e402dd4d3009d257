// Stand-in for Prebid Mobile's PrebidMobile (org.prebid.mobile, 2.x): the SDK's settings and its
// start. It reaches no server: initializing succeeds when a server host with an http(s) URL is set.
package org.prebid.mobile;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import org.prebid.mobile.api.data.InitializationStatus;
import org.prebid.mobile.rendering.listeners.SdkInitializationListener;

public class PrebidMobile {
    private static Host prebidServerHost;
    private static String prebidServerAccountId = "";
    private static int timeoutMillis = 2000;

    private PrebidMobile() {
    }

    public static Host getPrebidServerHost() {
        return prebidServerHost;
    }

    public static void setPrebidServerHost(Host host) {
        prebidServerHost = host;
    }

    public static String getPrebidServerAccountId() {
        return prebidServerAccountId;
    }

    public static void setPrebidServerAccountId(String accountId) {
        prebidServerAccountId = accountId;
    }

    public static int getTimeoutMillis() {
        return timeoutMillis;
    }

    public static void setTimeoutMillis(int millis) {
        timeoutMillis = millis;
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        InitializationStatus status;
        String scheme = prebidServerHost == null ? null : Uri.parse(prebidServerHost.getHostUrl()).getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            status = InitializationStatus.SUCCEEDED;
        } else {
            status = InitializationStatus.FAILED;
            status.setDescription("No Prebid server host URL is set");
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
    }
}
