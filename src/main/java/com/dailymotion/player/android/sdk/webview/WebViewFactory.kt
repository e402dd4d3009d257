/*
 * Assembles one player WebView. A new PlayerBridgeController is built from a fresh CommandSender,
 * a NativeBridge over the player parameters, and the shared parser, error, consent and IMA
 * singletons. The view and its client both use that controller.
 */
package com.dailymotion.player.android.sdk.webview

import android.content.Context
import com.dailymotion.player.android.sdk.MainThreadRunner
import com.dailymotion.player.android.sdk.PlayerParameters
import com.dailymotion.player.android.sdk.consent.ConsentManager
import com.dailymotion.player.android.sdk.ima.ImaAdapter
import com.dailymotion.player.android.sdk.webview.bridge.CommandSender
import com.dailymotion.player.android.sdk.webview.bridge.NativeBridge
import com.dailymotion.player.android.sdk.webview.error.ErrorHandler
import com.dailymotion.player.android.sdk.webview.events.PlayerEventParser

/**
 * Builds the player's WebView with its controller, bridges and client.
 */
internal class WebViewFactory {
    fun create(context: Context, playerParameters: PlayerParameters): CustomWebView {
        // One runner is shared by the native bridge and the web view client, so both send their
        // main-thread work through it.
        val mainThreadRunner = MainThreadRunner()
        val controller = PlayerBridgeController(
            CommandSender(),
            NativeBridge(context, PlayerParametersHolder(playerParameters), mainThreadRunner),
            PlayerEventParser,
            ErrorHandler,
            ConsentManager,
            ImaAdapter,
        )
        return CustomWebView(context, controller).apply {
            // The client is attached to the view that was just built, so it works with that view's
            // controller.
            webViewClient = PlayerWebViewClient(mainThreadRunner, controller)
        }
    }
}
