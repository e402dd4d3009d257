/*
 * Timer task that, on each run, reads the ad player's current progress and sends it, with the
 * current ad, to every callback registered on that player.
 */
package com.dailymotion.player.android.sdk.ads.ima;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import java.util.TimerTask;

public final class AdProgressTask extends TimerTask {

    //region Instance Variables
    public final ImaAdPlayer adPlayerAdapter;
    //endregion

    //region Constructor
    public AdProgressTask(ImaAdPlayer adPlayerAdapter) {
        this.adPlayerAdapter = adPlayerAdapter;
    }
    //endregion

    //region Public Methods (TimerTask)
    @Override
    public void run() {
        final VideoProgressUpdate adProgress = adPlayerAdapter.getAdProgress();
        // A null progress skips the round, so callbacks get no update for that tick.
        if (adProgress != null) {
            for (VideoAdPlayer.VideoAdPlayerCallback callback : adPlayerAdapter.callbacks) {
                callback.onAdProgress(adPlayerAdapter.currentAd, adProgress);
            }
        }
    }
    //endregion
}
