package com.dailymotion.player.android.sdk

/**
 * Selects the subtitles track that the web player should display.
 *
 * @param subtitles Identifier of the subtitle track, forwarded to the WebView.
 */
internal class SetSubtitlesAction(
    private val view: PlayerView,
    private val subtitles: String?,
) : () -> Unit {
    /**
     * A null identifier is passed on to the WebView rather than rejected.
     */
    override fun invoke() {
        val webView = view.playerWebView ?: return
        webView.setSubtitles(subtitles)
    }
}
