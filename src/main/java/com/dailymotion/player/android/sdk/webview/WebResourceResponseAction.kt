/*
 * Callable that forwards a request and its HTTP error response to the controller's
 * onReceivedHttpError, and is skipped when the client has no callbacks.
 */
package com.dailymotion.player.android.sdk.webview

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

internal class WebResourceResponseAction(val owner: PlayerWebViewClient, view: WebView?, val request: WebResourceRequest?, val response: WebResourceResponse?) :
    () -> Unit {
    override fun invoke() {
        val controller: PlayerWebViewHost? = owner.callbacks
        if (controller != null) {
            // The cast requires the callbacks to be a PlayerBridgeController.
            controller as PlayerBridgeController
            controller.onReceivedHttpError(request, response)
        }
    }
}
