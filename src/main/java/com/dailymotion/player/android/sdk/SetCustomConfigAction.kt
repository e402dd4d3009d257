package com.dailymotion.player.android.sdk

/**
 * Passes a custom configuration map to the web player.
 *
 * @param config Key/value pairs forwarded to the WebView.
 */
internal class SetCustomConfigAction(
    private val view: PlayerView,
    private val config: Map<String, String>,
) : () -> Unit {
    /**
     * The whole map is handed to the WebView; an empty map is still forwarded.
     */
    override fun invoke() {
        val webView = view.playerWebView ?: return
        webView.setCustomConfig(config)
    }
}
