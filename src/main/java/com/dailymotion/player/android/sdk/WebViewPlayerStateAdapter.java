package com.dailymotion.player.android.sdk;

import com.dailymotion.player.android.sdk.webview.WebViewStateListener;

/**
 * Holds the player state callback; no listener methods are overridden here, so it only carries the
 * reference.
 */
public final class WebViewPlayerStateAdapter implements WebViewStateListener {

    public final PlayerView.PlayerStateCallback callback;

    public WebViewPlayerStateAdapter(PlayerView.PlayerStateCallback callback) {
        this.callback = callback;
    }
}
