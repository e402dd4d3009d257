/*
 * Turns WebView load failures into PlayerErrors that carry a code, a message naming the URL, and
 * details.
 */
package com.dailymotion.player.android.sdk.webview.error

import android.net.http.SslError

/**
 * Turns the WebView's load errors into PlayerErrors.
 */
internal object ErrorHandler {
    /**
     * With a null error, the code and details become the text "null".
     */
    fun fromSslError(error: SslError?): PlayerError =
        PlayerError(error?.primaryError.toString(), "SSL error while loading url: ${error?.url}", error.toString())

    fun fromWebError(errorCode: Int, description: String?, failingUrl: String?): PlayerError =
        PlayerError(errorCode.toString(), "Error while loading url: $failingUrl", description)
}
