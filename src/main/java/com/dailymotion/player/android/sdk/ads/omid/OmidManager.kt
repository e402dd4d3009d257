/*
 * Runs at most one OMID ad session at a time on the player's web view, driven by the page payloads
 * that onPlayerEvent receives. activate has to run before any ad starts: it turns on the OMID SDK
 * once and caches the script that startSession injects into the page. An ad start event records
 * the ad's duration and opens a fresh session with its media events. Later time updates fire each
 * quartile action once and in order, and an ad end finishes the session and drops it. Any
 * exception from activation or event handling goes to the error listener and is not rethrown.
 */
package com.dailymotion.player.android.sdk.ads.omid

import android.content.Context
import android.webkit.WebView
import com.dailymotion.player.android.sdk.ads.AdsLogger
import com.dailymotion.player.android.sdk.ads.DailymotionAds
import com.dailymotion.player.android.sdk.ads.utils.AdsInternal
import com.iab.omid.library.dailymotion.Omid
import com.iab.omid.library.dailymotion.adsession.AdSession
import com.iab.omid.library.dailymotion.adsession.AdSessionConfiguration
import com.iab.omid.library.dailymotion.adsession.AdSessionContext
import com.iab.omid.library.dailymotion.adsession.CreativeType
import com.iab.omid.library.dailymotion.adsession.ImpressionType
import com.iab.omid.library.dailymotion.adsession.Owner
import com.iab.omid.library.dailymotion.adsession.Partner
import com.iab.omid.library.dailymotion.adsession.media.MediaEvents
import org.json.JSONObject

/**
 * Measures the web player's ads with OMID: one ad session per ad on the player's web view, fed
 * with the media events (start, quartiles) that the page's ad events make.
 */
@AdsInternal
object OmidManager {
    interface OmidErrorListener {
        fun onOmidError(error: String, exception: Exception, debug: String?)
    }

    /** The current ad's duration, in seconds. */
    var adDuration: Float = 0F

    private var errorListener: OmidErrorListener? = null
    private var script: String? = null
    private var adSession: AdSession? = null
    private var mediaEvents: MediaEvents? = null
    /**
     * How many quartile actions have fired for the current session; it is also the index of the
     * next action to fire. startSession resets it to 0.
     */
    private var quartilesReached = 0
    /**
     * The order matters: the action at index i fires once progress reaches (i + 1) / 4 of the ad.
     */
    private val quartileActions = listOf(FirstQuartileAction, MidpointAction, ThirdQuartileAction)

    fun omidPartnerName(): String = "dailymotion"

    fun omidPartnerVersion(): String = DailymotionAds.version()

    fun omidSdkVersion(): String? = if (Omid.isActive()) Omid.getVersion() else null

    fun setErrorListener(listener: OmidErrorListener) {
        errorListener = listener
    }

    fun activate(context: Context) {
        try {
            // The isActive check keeps activation to one call. The application context is used so
            // the SDK does not hold on to an activity.
            if (!Omid.isActive()) Omid.activate(context.applicationContext)
            // The script is loaded once and kept for every later session.
            if (script == null) script = OmidScriptLoader.loadScript(context)
            AdsLogger.logOmidAction("activated ${Omid.getVersion()}")
        } catch (e: Exception) {
            // No payload exists at activation, so the debug text is null.
            errorListener?.onOmidError("Activation failed", e, null)
        }
    }

    fun onPlayerEvent(webView: WebView, eventPayload: String) {
        try {
            val json = JSONObject(eventPayload)
            when (val event = OmidEventParser.parseEvent(json.optString("event"), eventPayload, json)) {
                is AdStartEvent -> {
                    adDuration = event.adDuration
                    startSession(webView)
                }
                is TimeUpdateEvent -> mediaEvents?.let { events ->
                    val progress = (event.time?.toFloatOrNull() ?: 0F) / adDuration
                    // Progress is the current time divided by the duration. With adDuration 20 and
                    // time "10", progress is 0.5: index 0 fires (0.5 >= 0.25), index 1 fires (0.5
                    // >= 0.5), and index 2 waits (0.5 < 0.75). One update can therefore catch up
                    // several quartiles. A missing or unparsable time counts as 0 and fires
                    // nothing.
                    while (quartilesReached < quartileActions.size && progress >= (quartilesReached + 1) / 4F) {
                        quartileActions[quartilesReached++](events)
                    }
                }
                is AdEndEvent -> {
                    // After these are cleared, time updates do nothing until the next ad start.
                    adSession?.finish()
                    adSession = null
                    mediaEvents = null
                }
                else -> {}
            }
        } catch (e: Exception) {
            errorListener?.onOmidError("Event failed", e, eventPayload)
        }
    }

    private fun startSession(webView: WebView) {
        // Finishes any session still open, so a new ad start replaces the old session.
        adSession?.finish()
        // Injects the cached script into the page before the session context is built on the same
        // web view.
        script?.let { webView.evaluateJavascript(it, null) }
        val context = AdSessionContext.createJavascriptAdSessionContext(
            Partner.createPartner(omidPartnerName(), omidPartnerVersion()), webView, null, "",
        )
        // The arguments set a video creative, an impression on begin-to-render, impressions owned
        // by JavaScript, media events owned natively, and no isolated verification scripts.
        val configuration = AdSessionConfiguration.createAdSessionConfiguration(
            CreativeType.VIDEO, ImpressionType.BEGIN_TO_RENDER, Owner.JAVASCRIPT, Owner.NATIVE, false,
        )
        val session = AdSession.createAdSession(configuration, context)
        adSession = session
        // The reset comes before start, so the new ad's quartiles fire from the first one.
        quartilesReached = 0
        session.start()
        // Media events are created only after session.start(), and StartAction is applied to them
        // at once.
        mediaEvents = MediaEvents.createMediaEvents(session).also(StartAction)
    }
}
