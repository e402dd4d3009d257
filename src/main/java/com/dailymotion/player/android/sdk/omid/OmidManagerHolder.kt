/*
 * Wraps an OmidManager with an enabled flag, and only an enabled holder attaches the error logger;
 * activation and player events go straight to the manager whatever the flag is.
 */
package com.dailymotion.player.android.sdk.omid

import android.content.Context
import android.webkit.WebView
import com.dailymotion.player.android.sdk.ads.omid.OmidManager

internal class OmidManagerHolder(val enabled: Boolean, val omidManager: OmidManager) {
    init {
        if (enabled) {
            omidManager.setErrorListener(OmidErrorLogger())
        }
    }

    fun isEnabled() = enabled

    fun activateIfNeeded(context: Context) = omidManager.activate(context)

    fun onPlayerEvent(webView: WebView, eventPayload: String) = omidManager.onPlayerEvent(webView, eventPayload)
}
