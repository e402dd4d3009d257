package com.dailymotion.player.android.sdk.webview

/**
 * What the web view's client and the PlayerView read and set on the player's controller.
 */
internal interface PlayerWebViewHost {
    var isFullscreen: Boolean
    var isMuted: Boolean
    /**
     * May be null; callers must check before use.
     */
    var playerStateCallback: WebViewStateListener?
    var adTagUrl: String?
}
