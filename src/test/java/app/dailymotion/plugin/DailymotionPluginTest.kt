/*
 * Tests the Dailymotion player platform view and its channel, whose name is the view type plus "_"
 * and the view id. createPlayer makes the player load the geo player page in a WebView that
 * ShadowPageWebView records. The test then acts as that page by calling methods on its
 * "dmpNativeBridge" JavaScript interface. Commands to the page appear as javascript: URLs. Player
 * events reach Dart as method calls with map arguments. Later tests drive the ad container, its
 * video and the OMID bridge through the same page events and commands.
 */
package app.dailymotion.plugin

import android.media.AudioManager
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import android.view.View
import com.dailymotion.player.android.sdk.PlayerView
import com.dailymotion.player.android.sdk.ads.DailymotionAds
import com.dailymotion.player.android.sdk.webview.events.PlayerEvent
import example.DartCodec
import example.ExampleApp
import example.MethodResult
import example.ScriptPlayer
import example.ShadowPageWebView
import io.flutter.plugin.common.MethodCall
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class DailymotionPluginTest {
    private val app = ExampleApp(out = {})
    private val viewType = "plugins.asiaone.com/asiaone_dailymotion/dailymotion_player_view"

    /**
     * Returns createPlayer's reply, which stays unanswered until the page reports ready. Idling
     * 300 ms lets the page load start.
     */
    private fun createPlayer(view: Int = 1, playerId: String = "x1abcde") = run {
        app.engine.createView(viewType, view, DartCodec.encodeMessage(emptyMap<String, Any>()))
        // Custom config entries reach the page URL as query parameters: "keywords" becomes
        // customConfig[keywords].
        invoke("createPlayer", mapOf("playerId" to playerId, "customConfig" to mapOf("keywords" to "news")), view)
            .also { app.idle(300) }
    }

    private fun invoke(method: String, arguments: Any?, view: Int = 1) = app.dart.invoke("${viewType}_$view", method, arguments)

    /**
     * The most recently created page, so after several createPlayer calls it is the newest
     * player's WebView.
     */
    private val webView: WebView get() = ShadowPageWebView.pages.last()
    private val page get() = Shadow.extract<ShadowPageWebView>(webView)

    /** The page calls the player's JavaScript interface. */
    private fun page(method: String, vararg args: Any?): Any? {
        val bridge = page.interfaces.getValue("dmpNativeBridge")
        // Finds the bridge method by name with reflection and takes the first match. The looper is
        // then idled so the work it posts runs before the test checks.
        return bridge.javaClass.methods.first { it.name == method }.invoke(bridge, *args).also { app.idle() }
    }

    private fun event(json: String) = page("triggerEvent", json)

    /**
     * Keeps only the argument list of each SendCommand call. For example,
     * "javascript:...SendCommand('seek', 30)" becomes "'seek', 30". The recorded URLs are then
     * cleared, so each call returns only the commands sent since the last one.
     */
    private fun commands() = page.loadedUrls.filter { it.startsWith("javascript:") }.map { it.substringAfter("SendCommand(").dropLast(1) }
        .also { page.loadedUrls.clear() }

    /**
     * The PlayerView is the first child of the FrameLayout the engine created for view 1.
     */
    private fun playerView() = (app.engine.view(1).view as FrameLayout).getChildAt(0) as PlayerView

    /**
     * Map arguments of every method call received on the Dart side, from any channel.
     */
    private fun events() = app.dart.received.mapNotNull { (it.second as? MethodCall)?.arguments as? Map<*, *> }

    private fun readyPlayer() = createPlayer().also { event("""{"event": "player_ready"}""") }

    /**
     * A dynamic proxy that answers only getUrl and isForMainFrame (true), the two things the error
     * callbacks below read.
     */
    private fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
        when (m.name) {
            "getUrl" -> Uri.parse(url)
            "isForMainFrame" -> true
            else -> null
        }
    } as WebResourceRequest

    @Test
    fun createPlayerShowsThePlayerWhenThePageIsReadyAndItsEventsReachDart() {
        val reply = createPlayer()
        // createPlayer does not answer until player_ready arrives.
        assertFalse(reply.arrived)
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("https://geo.dailymotion.com/player/x1abcde.html?"))
        assertEquals("news", Uri.parse(shadowOf(webView).lastLoadedUrl).getQueryParameter("customConfig[keywords]"))

        event("""{"event": "player_ready"}""")
        assertEquals(MethodResult.Success(null), reply.value)
        // After ready, the page's WebView is the PlayerView's player WebView.
        assertEquals(webView, playerView().playerWebView)

        event("""{"event": "video_timechange", "time": 12.5}""")
        // A page "video_timechange" becomes "onVideoTimeChange" with its time.
        assertEquals(mapOf("event" to "onVideoTimeChange", "time" to 12.5), events().last())
    }

    @Test
    fun loadAndSetCustomConfigSendTheirCommandsToThePage() {
        readyPlayer()
        // Discards the commands sent during creation.
        commands()
        invoke("load", mapOf("videoId" to "x8video"))
        invoke("setCustomConfig", mapOf("customConfig" to mapOf("keywords" to "sport")))
        // setCustomConfig is sent as 'set-ads-config' with the config map as JSON.
        assertEquals(listOf("""'load', {"video":"x8video"}""", """'set-ads-config', {"keywords":"sport"}"""), commands())
    }

    @Test
    fun thePlayerFollowsTheLifecycleAndDisposeReleasesTheChannel() {
        readyPlayer()
        commands()
        (app.activity.lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        (app.activity.lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // ON_PAUSE sends 'pause' and ON_RESUME sends 'play'.
        assertEquals(listOf("'pause'", "'play'"), commands())

        app.engine.disposeView(1)
        // Disposing the view removes the channel handler for view 1.
        assertFalse(app.engine.hasHandler("${viewType}_1"))
    }

    @Test
    fun eachPlayerViewCommandSendsItsCommandAndGetStateAnswersWithThePageState() {
        readyPlayer()
        commands()
        val states = mutableListOf<PlayerEvent.PlayerState>()
        with(playerView()) {
            // Each call sends one command, in call order. setMute(true) sends a bare 'mute', and
            // loadContent adds startTime to the load payload.
            play(); pause(); shouldLoop(true); setMute(true); seekTo(30); setSubtitles("fr"); setQuality("720")
            setScaleMode("fill"); loadContent("x8other", startTime = 5); notifyFullscreenChanged()
            getState(object : PlayerView.PlayerStateCallback {
                override fun onPlayerStateReceived(playerView: PlayerView, playerState: PlayerEvent.PlayerState) {
                    states += playerState
                }
            })
        }
        assertEquals(
            listOf("'play'", "'pause'", "'loop', true", "'mute'", "'seek', 30", "'subtitle', \"fr\"", "'quality', \"720\"",
                "'scaleMode', \"fill\"", """'load', {"video":"x8other","startTime":5}""", "'notifyFullscreenChanged'", "'getState'"),
            commands(),
        )
        // notifyFullscreenChanged also flips the view's own fullscreen flag, which starts off
        // false.
        assertTrue(playerView().isInFullscreen())
        // The page's player_state answer is what completes the getState callback.
        event("""{"event": "player_state", "videoId": "x8other", "videoTime": 5, "videoDuration": 60, "playerIsPlaying": true}""")
        // The numbers come back as doubles. The fifth field is false because the event does not
        // set it.
        assertEquals(listOf(PlayerEvent.PlayerState("x8other", 5.0, 60.0, true, false)), states)
    }

    @Test
    fun thePageReadsTheAppDataAndItsFullscreenRequestShowsTheDialog() {
        readyPlayer()
        // The bridge returns the app data as a JSON string.
        val data = JSONObject(page("getDmInternalData") as String)
        assertEquals("app.android", data.getString("appName"))
        assertTrue(data.getBoolean("trackingAllowed"))
        // the ads module's advertising id
        assertEquals(DailymotionAds.advertisingId(), data.getString("deviceId"))
        assertFalse(data.getBoolean("limitAdTracking"))

        val layout = playerView().getChildAt(0)
        // The first toggle moves the player's layout into a dialog and leaves the PlayerView
        // empty. The second closes the dialog and puts the same layout back.
        event("""{"event": "fullscreen_toggle_requested"}""")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(0, playerView().childCount)
        event("""{"event": "fullscreen_toggle_requested"}""")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(layout, playerView().getChildAt(0))
        // Only these two calls from the fullscreen toggles reach Dart in this test.
        assertEquals(listOf("onFullscreenRequested", "onFullscreenExit"), events().map { it["event"] })
    }

    @Test
    fun errorsBeforeReadyFailCreatePlayer() {
        // An empty player id fails at once with "-20" on view 2.
        assertEquals("-20", (createPlayer(2, playerId = "").value as MethodResult.Error).code)

        val pageError = createPlayer(3)
        event("""{"event": "player_error", "code": "DM007", "message": "Video not found"}""")
        // A player_error before ready fails createPlayer and passes code and message as details,
        // with details null.
        assertEquals(mapOf("code" to "DM007", "message" to "Video not found", "details" to null), (pageError.value as MethodResult.Error).details)

        val webError = createPlayer(4)
        // A main-frame load error before ready also fails createPlayer, with the WebView error
        // code as a string ("-2").
        shadowOf(webView).webViewClient.onReceivedError(webView, request("https://geo.dailymotion.com/player/x1abcde.html"),
            object : WebResourceError() {
                override fun getErrorCode() = -2
                override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
            })
        app.idle()
        assertEquals("-2", ((webError.value as MethodResult.Error).details as Map<*, *>)["code"])
    }

    @Test
    fun aLinkFollowedInThePlayerOpensOutsideItOnly() {
        readyPlayer()
        // A link followed inside the player is overridden (true), so the player's WebView does not
        // load it.
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://www.example.com/"))
    }

    @Test
    fun errorsAfterReadyReachThePlayerListener() {
        readyPlayer()
        // After ready, an HTTP error is no longer a createPlayer failure. It goes to Dart as an
        // onPlayerError event with code "404".
        shadowOf(webView).webViewClient.onReceivedHttpError(webView, request("https://geo.dailymotion.com/player/x1abcde.html"),
            WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null))
        app.idle()
        assertEquals("404", events().last()["code"])
        assertEquals("onPlayerError", events().last()["event"])
    }

    /**
     * The page first asks for the ad container, then requests the ad with its tag and a VAST load
     * timeout of 8000.
     */
    private fun requestAd(tag: String? = "https://ads.example.test/vast") {
        readyPlayer()
        event("""{"event": "ima_container_requested"}""")
        event(JSONObject(mapOf("event" to "ima_ad_requested", "adTagUrl" to tag, "vastLoadTimeout" to 8000)).toString())
    }

    /** Plays the ad's video up to [to], then lets its last progress arrive. */
    private fun media(duration: Int, to: Int) {
        // Runs one media script step with the ad's duration and the position to reach. The extra
        // idle lets the last progress arrive.
        ScriptPlayer(app) {}.play(listOf("""{"media": 1, "duration": $duration, "to": $to}"""))
        app.idle(300)
    }

    /**
     * Ad events go to the page as 'ima' commands whose JSON payload carries the event name.
     */
    private fun adEvents() = commands().filter { it.startsWith("'ima'") }.map { JSONObject(it.substringAfter(", ")).getString("event") }

    @Test
    fun thePageAdRequestPlaysTheAdInTheContainerAndPlayerCommandsReachIt() {
        requestAd()
        val container = playerView().adContainerView!!
        val controls = container.controlsView!!
        // A single-ad pod shows "Ad 1 of 1", and the controls are visible while it plays.
        assertEquals("Ad 1 of 1", controls.adPodTextView!!.text.toString())
        assertEquals(View.VISIBLE, controls.visibility)

        media(duration = 2000, to = 800)
        // At 800 of 2000 ms, 1200 ms remain, and the countdown shows "00:02".
        assertEquals("00:02", controls.countdownTextView!!.text.toString())
        assertEquals(listOf("ad_loaded", "ad_contentpauserequested", "impression", "ad_durationchange", "ad_firstquartile"),
            adEvents().filter { it != "ad_timeupdate" })

        // the ad SDK's own pause stops the ad's video; its volume is a share of the maximum
        val adPlayer = container.videoAdPlayerAdapter!!
        adPlayer.pauseAd(null)
        assertEquals(ShadowVideoView.PAUSE, shadowOf(container.videoView).currentVideoState)
        container.context.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        // Volume step 3 is reported as 20, the stream's share scaled to the adapter's range.
        assertEquals(20, adPlayer.volume)

        playerView().pause()
        // While the ad plays, the player's pause and play reach the ad video. Muting is reflected
        // in the adapter but sends no ad event.
        assertFalse(container.videoView!!.isPlaying)
        playerView().play()
        playerView().setMute(true)
        assertTrue(container.videoAdPlayerAdapter!!.muted)
        assertEquals(listOf("ad_pause", "ad_play"), adEvents())

        media(duration = 2000, to = 2000)
        // When the ad ends the controls are hidden, the page's WebView is again the top child, and
        // the IMA wrapper is inactive.
        assertEquals(View.GONE, controls.visibility)
        assertEquals(webView, (webView.parent as FrameLayout).run { getChildAt(childCount - 1) })
        assertFalse(playerView().imaWrapper!!.isActive)
        assertEquals(listOf("ad_midpoint", "ad_thirdquartile", "ad_end", "ad_contentresumerequested", "ad_allcompleted"),
            adEvents().filter { it != "ad_timeupdate" })
    }

    @Test
    fun anAdRequestWithoutATagReachesThePageAsAnAdError() {
        // An empty ad tag produces only an ad_error for the page.
        requestAd(tag = "")
        assertEquals(listOf("ad_error"), adEvents())
    }

    @Test
    fun thePageAdEventsBecomeOmidMediaEvents() {
        readyPlayer()
        commands()
        event("""{"event": "ad_start", "position": "preroll"}""")
        // Time updates at 0.3, 0.6 and 0.9 pass the first quartile, the midpoint and the third
        // quartile. Each quartile is published once.
        listOf("0.3", "0.6", "0.9").forEach { event("""{"event": "ad_timeupdate", "time": "$it"}""") }
        event("""{"event": "ad_end"}""")
        // ad_start opens an OMID session and publishes "start". Each quartile follows, and ad_end
        // finishes the session.
        assertEquals(
            listOf("startSession({})", "publishMediaEvent(\"start\", {\"duration\":1,\"mediaPlayerVolume\":1})",
                "publishMediaEvent(\"firstQuartile\", {})", "publishMediaEvent(\"midpoint\", {})",
                "publishMediaEvent(\"thirdQuartile\", {})", "finishSession({})"),
            page.loadedUrls.filter { it.startsWith("javascript:omidBridge.") }.map { it.substringAfter("omidBridge.") },
        )
    }
}
