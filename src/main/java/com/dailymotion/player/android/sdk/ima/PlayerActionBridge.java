/*
 * Turns mute and unmute requests from the ad controls into PlayerView mute calls on the player
 * that the wrapper references.
 */
package com.dailymotion.player.android.sdk.ima;

import com.dailymotion.player.android.sdk.PlayerView;
import com.dailymotion.player.android.sdk.ads.ima.ImaManager;

public final class PlayerActionBridge implements ImaManager.PlayerActionCallback {

    public final ImaWrapper imaWrapper;

    public PlayerActionBridge(ImaWrapper imaWrapper) {
        this.imaWrapper = imaWrapper;
    }

    @Override
    public void mute() {
        PlayerView player = imaWrapper.playerViewRef.get();

        // When the reference yields no player, the request is dropped without error.
        if (player != null) {
            player.setMute(true);
        }
    }

    @Override
    public void unMute() {
        // Same lookup as in mute, with the flag set to false.
        PlayerView player = imaWrapper.playerViewRef.get();

        if (player != null) {
            player.setMute(false);
        }
    }
}
