/*
 * Callable that forwards a failed resource request and its error to the controller's
 * onReceivedError, and is skipped when the client has no callbacks.
 */
package com.dailymotion.player.android.sdk.webview

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView

internal class WebResourceErrorAction(val owner: PlayerWebViewClient, view: WebView?, val request: WebResourceRequest?, val error: WebResourceError?) :
    () -> Unit {
    override fun invoke() {
        val controller: PlayerWebViewHost? = owner.callbacks
        if (controller != null) {
            // The callbacks must be a PlayerBridgeController, or this cast throws.
            controller as PlayerBridgeController
            controller.onReceivedError(request, error)
        }
    }
}
