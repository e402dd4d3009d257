package com.dailymotion.player.android.sdk

import com.dailymotion.player.android.sdk.webview.bridge.MuteMessage
import com.dailymotion.player.android.sdk.webview.bridge.UnmuteMessage

/**
 * Mutes or unmutes the player on both native and web layers.
 *
 * If an IMA ad is active we mirror the mute state on the ad container, then we forward
 * the change to JavaScript through the bridge.
 *
 * @param mute `true` to mute, `false` to unmute.
 */
internal class SetMuteAction(
    private val view: PlayerView,
    private val mute: Boolean,
) : () -> Unit {
    /**
     * Each branch handles the active ad before the web player, so an ad is muted or unmuted even
     * when no WebView exists yet.
     */
    override fun invoke() {
        if (mute) {
            // Mute any active IMA ad first.
            val imaWrapper = view.imaWrapper
            if (imaWrapper != null && imaWrapper.isActive) {
                // A null weak reference means the container is gone; the ad step is skipped and
                // the web player is still muted.
                imaWrapper.adContainerViewRef.get()?.mute()
            }
            // Mirror the mute request in the WebView-based content player.
            val webView = view.playerWebView ?: return
            // Mute is sent even if no ad was active.
            webView.controller.playerCommandBridge.sendCommand(MuteMessage())
        } else {
            // Likewise remove mute from any active IMA ad.
            val imaWrapper = view.imaWrapper
            if (imaWrapper != null && imaWrapper.isActive) {
                // Same ad check as mute, so both states stay in step on the ad container.
                imaWrapper.adContainerViewRef.get()?.unMute()
            }
            // And send the unmute command to the web player.
            val webView = view.playerWebView ?: return
            // Unmute reaches JavaScript only once a WebView is registered.
            webView.controller.playerCommandBridge.sendCommand(UnmuteMessage())
        }
    }
}
