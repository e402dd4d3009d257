// Stand-in for Google Mobile Ads' AdManagerAdView (com.google.android.gms.ads.admanager): a banner
// view. A request for an ad unit shows a blank ad, a solid placeholder of the banner's size that
// names the ad unit, size and custom targeting it was asked with; an empty ad unit id loads nothing.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.google.android.gms.ads.AdSize;
import java.util.TreeSet;

public class AdManagerAdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId = "";
    private AdSize adSize = AdSize.BANNER;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Only the first size is kept and always shown, where Google Mobile Ads may serve any of the
     * sizes given.
     */
    public void setAdSizes(AdSize... adSizes) {
        adSize = adSizes[0];
    }

    public void loadAd(AdManagerAdRequest request) {
        String unit = adUnitId;
        AdSize size = adSize;
        handler.post(() -> {
            removeAllViews();
            if (unit.isEmpty()) return;
            StringBuilder text = new StringBuilder(unit).append(' ').append(size);
            Bundle targeting = request.getCustomTargeting();
            for (String key : new TreeSet<>(targeting.keySet())) {
                text.append(' ').append(key).append('=').append(targeting.get(key));
            }
            TextView ad = new TextView(getContext());
            ad.setBackgroundColor(Color.LTGRAY);
            ad.setText(text);
            addView(ad, new LayoutParams(size.getWidthInPixels(getContext()), size.getHeightInPixels(getContext())));
        });
    }

    /** A blank ad has no refresh or media to pause. */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
