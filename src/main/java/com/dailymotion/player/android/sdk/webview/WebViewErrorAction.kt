/*
 * Callable for a code-based WebView error. When the client has callbacks, the factory builds a
 * PlayerError from the code, description and failing URL, which is logged and then passed to
 * notifyPlayerError.
 */
package com.dailymotion.player.android.sdk.webview

import android.webkit.WebView

import com.dailymotion.player.android.sdk.Logger
import com.dailymotion.player.android.sdk.webview.error.PlayerError

internal class WebViewErrorAction(val owner: PlayerWebViewClient, view: WebView?, val errorCode: Int, val description: String?, val failingUrl: String?) :
    () -> Unit {
    override fun invoke() {
        val controller: PlayerWebViewHost? = owner.callbacks
        if (controller != null) {
            // The callbacks must be a PlayerBridgeController, or this cast throws.
            controller as PlayerBridgeController
            val playerError: PlayerError = controller.playerErrorFactory.fromWebError(errorCode, description, failingUrl)
            Logger.logError("WebView received an error: $description")
            controller.notifyPlayerError(playerError)
        }
    }
}
