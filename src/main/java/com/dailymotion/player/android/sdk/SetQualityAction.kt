package com.dailymotion.player.android.sdk

/**
 * Requests a specific playback quality from the web player.
 *
 * @param quality Quality descriptor forwarded to the WebView.
 */
internal class SetQualityAction(
    private val view: PlayerView,
    private val quality: String,
) : () -> Unit {
    /**
     * The quality string is not checked here; the WebView receives it as it is.
     */
    override fun invoke() {
        val webView = view.playerWebView ?: return
        webView.setQuality(quality)
    }
}
