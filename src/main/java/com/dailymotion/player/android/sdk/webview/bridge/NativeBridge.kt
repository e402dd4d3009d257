/*
 * Exposes native data and event delivery to the player page through a JavaScript interface named
 * dmpNativeBridge. The page calls getDmInternalData to read app, tracking and ad-SDK details,
 * assembled fresh from the player parameters and the ads SDKs on each call. It calls triggerEvent
 * to push events, which are handed to the main thread and then to the listener through
 * EventPayloadTask. attachTo must run on a WebView before the page can reach either method.
 */
package com.dailymotion.player.android.sdk.webview.bridge

import android.content.Context
import android.webkit.JavascriptInterface
import com.dailymotion.player.android.sdk.Dailymotion
import com.dailymotion.player.android.sdk.Logger
import com.dailymotion.player.android.sdk.MainThreadRunner
import com.dailymotion.player.android.sdk.ads.DailymotionAds
import com.dailymotion.player.android.sdk.ads.omid.OmidManager
import com.dailymotion.player.android.sdk.utils.PublicApi
import com.dailymotion.player.android.sdk.webview.AppTypeDetector
import com.dailymotion.player.android.sdk.webview.CustomWebView
import com.dailymotion.player.android.sdk.webview.InternalData
import com.dailymotion.player.android.sdk.webview.PlayerParametersHolder
import org.json.JSONObject

internal class NativeBridge(
    private val context: Context,
    private val parametersHolder: PlayerParametersHolder,
    private val dispatchQueue: MainThreadRunner
) {
    /**
     * Receives every non-blank event payload; while it is null, events are dropped.
     */
    var listener: BridgeCallback? = null

    /**
     * Registers this bridge on the WebView under the name the page script uses.
     */
    fun attachTo(webView: CustomWebView) {
        // Removing first clears any earlier object under the same name, so attaching again
        // replaces it.
        webView.removeJavascriptInterface("dmpNativeBridge")
        webView.addJavascriptInterface(this, "dmpNativeBridge")
    }

    /**
     * Called by page JavaScript on the WebView's background bridge thread, so it returns a JSON
     * string directly instead of posting work.
     */
    @JavascriptInterface
    @PublicApi
    fun getDmInternalData(): String {

        val parameters = parametersHolder.playerParameters

        var deviceId: String? = null
        var limitAdTracking: Boolean? = null
        var omPartner: String? = null
        var omSdk: String? = null
        var omVersion: String? = null
        var ima: String? = null

        // Ad fields stay null unless the ads SDK is present, and the OMID and IMA fields also need
        // that SDK's own check to pass.
        if (Dailymotion.isAdsSdkAvailable()) {
            deviceId = DailymotionAds.advertisingId()
            limitAdTracking = DailymotionAds.isLimitAdTrackingEnabled()
            if (DailymotionAds.isOmidAvailable()) {
                omVersion = OmidManager.omidPartnerVersion()
                omPartner = OmidManager.omidPartnerName()
                omSdk = OmidManager.omidSdkVersion()
            }
            if (DailymotionAds.isImaAvailable()) {
                ima = DailymotionAds.imaVersion()
            }
        }

        // A custom app name from the player parameters wins; otherwise the application's package
        // name is used.
        val appName = parameters.customAppName ?: context.applicationContext.packageName
        val info = InternalData(
            appType = AppTypeDetector.detect(context),
            appName = appName,
            trackingAllowed = parameters.allowAAID,
            deviceId = deviceId,
            limitAdTracking = limitAdTracking,
            omVersion = omVersion,
            omSdk = omSdk,
            omPartner = omPartner,
            ima = ima
        )

        // The fixed fields are always written, while the nullable ones below are written only when
        // set, so the page sees missing keys rather than nulls.
        val json = JSONObject()
        json.put("delegateFullscreen", info.delegateFullScreen)
        json.put("sdkVersion", info.sdkVersion)
        json.put("appType", info.appType.value)
        json.put("appName", info.appName)
        json.put("pubtool", info.pubtool)
        json.put("trackingAllowed", info.trackingAllowed)
        info.deviceId?.let {
            json.put("deviceId", it)
        }
        info.limitAdTracking?.let {
            json.put("limitAdTracking", it)
        }
        info.omVersion?.let {
            json.put("omVersion", it)
        }
        info.omPartner?.let {
            json.put("omPartner", it)
        }
        info.omSdk?.let {
            json.put("omSdk", it)
        }
        info.ima?.let {
            json.put("ima", it)
        }

        val out = json.toString()
        Logger.logDebug("Received js command: dmInternalData: $out")
        return out
    }

    /**
     * Called from JavaScript off the UI thread; the payload is posted to the main thread so the
     * listener always runs there.
     */
    @JavascriptInterface
    @PublicApi
    fun triggerEvent(eventPayload: String) {
        Logger.logDebug("Received js command: triggerEvent: $eventPayload")
        dispatchQueue.runOnMainThread(EventPayloadTask(eventPayload, this))
    }
}
