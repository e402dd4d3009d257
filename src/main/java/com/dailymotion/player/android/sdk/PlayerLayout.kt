package com.dailymotion.player.android.sdk

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import com.dailymotion.player.android.sdk.ads.ima.AdContainerView
import com.dailymotion.player.android.sdk.webview.CustomWebView

/**
 * Internal container that holds the WebView for player rendering.
 * This class manages two key components:
 * - [playerWebView]: Our custom WebView that renders the player
 * - [adContainerView]: Our ad container
 */
internal class PlayerLayout(context: Context) : FrameLayout(context) {
    /**
     * Starts as null; remains null until a WebView is attached, so readers must handle its
     * absence.
     */
    var playerWebView: CustomWebView? = null

    // Reference to our ad container
    var adContainerView: AdContainerView? = null

    /**
     * The black background shows wherever the WebView has not yet drawn or does not cover the
     * layout.
     */
    init {
        // Default to black background
        setBackgroundColor(Color.BLACK)
    }
}
