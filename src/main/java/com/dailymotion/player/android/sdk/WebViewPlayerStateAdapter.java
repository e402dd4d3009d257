/*
 * Adapts the web view's state listener to a PlayerView state callback, passing each reported state
 * on with the same view and state values.
 */
package com.dailymotion.player.android.sdk;

import com.dailymotion.player.android.sdk.webview.WebViewStateListener;
import com.dailymotion.player.android.sdk.webview.events.PlayerEvent;

/**
 * Hands the player state that the web player reports to the callback.
 */
public final class WebViewPlayerStateAdapter implements WebViewStateListener {

    public final PlayerView.PlayerStateCallback callback;

    public WebViewPlayerStateAdapter(PlayerView.PlayerStateCallback callback) {
        // The callback is called on every report without a null check, so it must not be null.
        this.callback = callback;
    }

    @Override
    public void onPlayerStateReceived(PlayerView playerView, PlayerEvent.PlayerState playerState) {
        callback.onPlayerStateReceived(playerView, playerState);
    }
}
