package com.dailymotion.player.android.sdk.ads.ima;

import adsplayer.AdPlayer;
import adsplayer.AdProgress;
import java.util.TimerTask;

/**
 * Timer task that pushes the current ad progress to every registered callback.
 */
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
        final AdProgress adProgress = adPlayerAdapter.getAdProgress();
        // A null progress means nothing to report, so that tick sends no callbacks.
        if (adProgress != null) {
            // The progress is read once, so all callbacks see the same value for this tick.
            for (AdPlayer.Callback callback : adPlayerAdapter.callbacks) {
                callback.onAdProgress(adPlayerAdapter.currentAd, adProgress);
            }
        }
    }
    //endregion
}
