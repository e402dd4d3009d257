package com.dailymotion.player.android.sdk

/**
 * Applies a scale mode to the web player.
 *
 * @param scaleMode String value of a [ScaleMode].
 */
internal class SetScaleModeAction(
    private val view: PlayerView,
    private val scaleMode: String,
) : () -> Unit {
    /**
     * Takes the raw string, so values other than ScaleMode.stringValue pass through unchecked.
     */
    override fun invoke() {
        val webView = view.playerWebView ?: return
        webView.setScaleMode(scaleMode)
    }
}
