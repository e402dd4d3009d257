package com.dailymotion.player.android.sdk

import com.dailymotion.player.android.sdk.webview.bridge.ResumeMessage

/**
 * Issues a resume-from-pause command to both native and web players.
 *
 * Mirrors [PauseAction]: if an IMA ad is active we resume it first and then tell the WebView.
 */
internal class ResumeAction(
    private val view: PlayerView,
) : () -> Unit {
    /**
     * Resumes the ad first, then the content, matching PauseAction's order.
     */
    override fun invoke() {
        val imaWrapper = view.imaWrapper
        if (imaWrapper != null && imaWrapper.isActive) {
            // A collected container is skipped silently.
            imaWrapper.adContainerViewRef.get()?.resume()
        }
        // With no WebView, only the ad side resumes.
        val webView = view.playerWebView ?: return
        webView.controller.playerCommandBridge.sendCommand(ResumeMessage())
    }
}
