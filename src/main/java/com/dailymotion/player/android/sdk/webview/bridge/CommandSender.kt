/*
 * Turns a typed bridge command into a javascript: URL that calls
 * window.dmpNativeBridgeSendCommand, then loads it in the attached WebView.
 */
package com.dailymotion.player.android.sdk.webview.bridge

import android.webkit.WebView
import com.dailymotion.player.android.sdk.Logger
import org.json.JSONObject
import java.lang.ref.WeakReference

internal class CommandSender {

    /**
     * Held weakly so the sender does not keep the WebView alive; once it is cleared, commands are
     * still built and logged but not sent.
     */
    var webViewRef: WeakReference<WebView?> = WeakReference(null)

    /**
     * Send a typed command. Gestion des targets.
     */
    fun sendCommand(command: BridgeCommand) {
        var js = "javascript:window.dmpNativeBridgeSendCommand('${command.name}'"
        if (command.target != CommandTarget.NONE) {
            when (command.target) {
                // The value is stringified and quoted as a JS string, e.g. quality hd gives
                // window.dmpNativeBridgeSendCommand('quality', "hd").
                CommandTarget.VALUE -> js += ", ${JSONObject.quote(command.value.toString())}"
                // Data and extra are inserted raw, so they must already be valid JavaScript.
                CommandTarget.DATA -> js += ", ${command.data}"
                CommandTarget.EXTRA -> js += ", ${command.extra}"
                // The payload is JSON object text, which the page reads as an object literal.
                CommandTarget.PAYLOAD -> js += ", ${command.toPayloadJson()}"
                CommandTarget.NONE -> {
                    // nothing
                }
            }
        }
        js += ")"
        Logger.logDebug("Sending js command: $js")
        webViewRef.get()?.loadUrl(js)
    }
}
