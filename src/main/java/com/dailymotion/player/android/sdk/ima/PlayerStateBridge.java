/*
 * Answers ad-side questions about fullscreen and mute by querying the player that the wrapper
 * references.
 */
package com.dailymotion.player.android.sdk.ima;

import com.dailymotion.player.android.sdk.PlayerView;
import com.dailymotion.player.android.sdk.ads.ima.ImaManager;

public final class PlayerStateBridge implements ImaManager.PlayerStateCallback {

    public final ImaWrapper imaWrapper;

    public PlayerStateBridge(ImaWrapper imaWrapper) {
        this.imaWrapper = imaWrapper;
    }

    @Override
    public boolean isInFullscreen() {
        final PlayerView player = imaWrapper.playerViewRef.get();

        // When there is no player, this reports false instead of failing, so callers see a player
        // that is not fullscreen.
        return player != null && player.isInFullscreen();
    }

    @Override
    public boolean isMuted() {
        final PlayerView player = imaWrapper.playerViewRef.get();

        // Likewise, a missing player reads as unmuted.
        return player != null && player.isMuted();
    }
}
