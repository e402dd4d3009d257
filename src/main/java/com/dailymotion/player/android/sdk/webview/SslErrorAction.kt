/*
 * Callable that reports an SSL error as a player error through the client's current callbacks, and
 * does nothing when those are null.
 */
package com.dailymotion.player.android.sdk.webview

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView

import com.dailymotion.player.android.sdk.Logger

internal class SslErrorAction(val owner: PlayerWebViewClient, view: WebView?, handler: SslErrorHandler?, val sslError: SslError?) :
    () -> Unit {
    override fun invoke() {
        val controller: PlayerWebViewHost? = owner.callbacks
        if (controller != null) {
            // The callbacks must be a PlayerBridgeController here, or this cast throws.
            controller as PlayerBridgeController
            // The SslError, which may be null, is turned into a player error, logged, then passed
            // to notifyPlayerError.
            val playerError = controller.playerErrorFactory.fromSslError(sslError)
            Logger.logError("WebView received an SSL error: $sslError")
            controller.notifyPlayerError(playerError)
        }
    }
}
