/*
 * Runs whole SDK instances against a local ApiServer that the test app's resources name as the
 * base URL, with a new server for each test. SDKs made through `welredor` share one workspace and
 * are closed after each test, and then the server is closed. Tests call the public API and poll
 * for up to 30 s until the expected events, identify aliases or error reports reach the server, or
 * until the SDK's cohorts, segments and activations reach the values the served workspace yields.
 * They then assert on those values.
 */
package com.welredor.android

import sdktest.await
import android.content.Context
import android.net.Uri
import apiserver.ApiServer
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.welredor.android.aaid.AaidAliasProvider
import com.welredor.android.ads.addWelredorTargeting
import com.welredor.android.identity.AliasProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(application = ServerSettingsApp::class)
class WelredorSdkTest {
    /**
     * Set before any SDK is made, since the app's resources read the server's URLs from the
     * companion whenever they are asked.
     */
    private val server = ApiServer().also { ServerSettingsApp.server = it }
    private val context: Context = RuntimeEnvironment.getApplication()
    private val workspace = UUID.fromString("3b1e6a52-7a4f-4c7e-9d2c-1a2b3c4d5e6f")
    private val sdks = mutableListOf<Welredor>()

    /**
     * Each SDK gets a random UUID and the shared workspace, and is listed so `close` can shut it
     * down.
     */
    private fun welredor(vararg providers: AliasProvider) =
        Welredor(context, UUID.randomUUID(), workspace, providers.toList()).also { sdks += it }

    @After
    fun close() {
        // All SDKs are closed first, then the server they post to.
        sdks.forEach { it.close() }
        server.close()
    }

    /**
     * Each post to /api/events is a list of event maps, and all posts are flattened into one list.
     */
    private fun events() = server.posted("/api/events").flatMap { it as List<*> }.map { it as Map<*, *> }

    /**
     * Aliases of every identify post, in one list.
     */
    private fun identified() = server.posted("/api/identify").map { it as Map<*, *> }.flatMap { it["aliases"] as List<*> }.map { it as Map<*, *> }

    @Test
    fun theSdksCallsTrackPagesVideosEventsAndTargetingAndReadItsState() {
        val sdk = welredor()
        sdk.setDeveloperMode(true)
        sdk.setUrl(Uri.parse("https://example.com/app"))
        sdk.setTitle("App")
        sdk.setReferrer(Uri.parse("https://example.com/home"))
        sdk.eventTracker().track("Purchase", EventProperties.of("value" to 3))
        sdk.createVideoTracker(10_000, Api.video("v1"), Api.page("Watch"), EventProperties.of("player" to "x")).stop()
        sdk.createVideoTracker(10_000, Api.video("v2"), null, null).stop()
        // The two "welredor" pairs are grouped under one key as ["1", "2"] in the event.
        sdk.trackTargeting("/1/home", 1, "adv", "order", "line", 300, "creative", listOf("welredor" to "1", "welredor" to "2"))
        sdk.setIdentity("user@example.com", 1, null)

        // Only the presence of these names is checked, not how many of each were posted.
        await("events", 30_000) { events().map { it["name"] }.takeIf { it.containsAll(listOf("Purchase", "Videoview", "VideoEngagement", "VideoCompletion", "AdTargeting")) } }
        val purchase = events().first { it["name"] == "Purchase" }
        // JSON numbers come back as doubles, so 3 reads as 3.0.
        assertEquals(3.0, (purchase["properties"] as Map<*, *>)["value"])
        // Expected client block: the page settings above, the user agent of the first request and
        // the platform "flutter".
        val client = mapOf("url" to "https://example.com/app", "title" to "App", "referrer" to "https://example.com/home",
            "userAgent" to server.requests.first().headers["User-agent"], "platform" to "flutter")
        assertEquals(client, (purchase["properties"] as Map<*, *>)["client"])
        val video = events().first { it["name"] == "Videoview" }["properties"] as Map<*, *>
        assertEquals(listOf("v1", "Watch"), listOf(video["video_id"], video["title"]))
        // the stopped video's tracker was let go, so the next one started alone
        assertTrue(ShadowLog.getLogs().none { "before the previous one was stopped" in it.msg })
        assertEquals(mapOf("welredor" to listOf("1", "2")), (events().first { it["name"] == "AdTargeting" }["properties"] as Map<*, *>)["targeting"])
        await("identity", 30_000) { identified().firstOrNull { it["identity"] == "user@example.com" } }

        // The SDK's own ids match those stamped on the tracked purchase.
        assertEquals(purchase["userId"], sdk.currentUserId())
        assertEquals(purchase["sessionId"], sdk.sessionId())
        assertTrue(sdk.currentMetrics().isInitialised)
        // the workspace's classification: cohort 4001, its GAM activation 4101
        await("cohorts", 30_000) { sdk.currentCohorts().takeIf { "4001" in it } }
        assertEquals(listOf("4101"), sdk.getCurrentActivations()["dfp"])
        // with the user's query segment 7 (the lookalike model's)
        await("segments", 30_000) { sdk.currentSegments().takeIf { it == listOf(7, 4001) } }
        assertEquals(listOf(4101), sdk.currentReactions()["dfp"])
    }

    @Test
    fun aPageViewPutsTheUserInTheWorkspacesSegment() {
        welredor().trackPage(null, "Home", Uri.parse("https://example.com/"), null).close()
        // query 1 holds once a page view was tracked: its entry event carries it
        val entry = await("segment entry", 30_000) { events().firstOrNull { it["name"] == "SegmentEntry" && (it["properties"] as Map<*, *>)["segment_number"] == 1.0 } }
        // The entry lists the query id as a string in `segments` and as a number in `segmentIds`.
        assertTrue("1" in entry["segments"] as List<*>)
        assertTrue(1.0 in entry["segmentIds"] as List<*>)
    }

    @Test
    fun thirdPartyDataOfAnAllowedAliasIsFetchedOnceAndStoredAsEvents() {
        val sdk = welredor()
        sdk.setIdentity(listOf(Alias("user@example.com", "email", null, null)))
        val stored = await("third-party events", 30_000) { events().filter { it["name"] == "ThirdPartySegments" }.takeIf { it.size >= 2 } }
        assertEquals(setOf("provider-a", "provider-b"), stored.map { (it["properties"] as Map<*, *>)["data_provider"] }.toSet())
        // The third-party fetch went out once, with the email as body, though two provider events
        // were stored.
        assertEquals(1, server.requests.count { it.path == "/api/tpd" && it.body == mapOf("email" to "user@example.com") })
    }

    @Test
    fun theWorkspacesLookalikeModelsReachTheQueries() {
        val sdk = welredor()
        sdk.eventTracker().track("Purchase", null)
        // query 7 holds when a score of the lookalike model m1 passes 0.5: the server's is 0.8
        val purchase = await("purchase", 30_000) { events().firstOrNull { it["name"] == "Purchase" } }
        assertTrue("7" in purchase["segments"] as List<*>)
    }

    @Test
    fun errorReportsCarryTheWorkspaceScript() {
        val provider = object : AliasProvider("crm") {
            fun fail() = reportError(IllegalStateException("no crm id"))
        }
        welredor(provider)
        // The failure is reported again on each poll until the server has an error post.
        val error = await("error report", 30_000) {
            provider.fail()
            server.posted("/api/errors").flatMap { it as List<*> }.map { it as Map<*, *> }.firstOrNull()
        }
        assertEquals("Error in alias provider 'crm", error["errorMessage"])
        // The script field starts as the JSON of a query definition.
        assertTrue(error["JSSDKVersion"].toString().startsWith("{\"queries\""))
    }

    @Test
    fun clearPersistentDataEmptiesTheStores() {
        val sdk = welredor()
        sdk.setIdentity("user@example.com")
        await("identity", 30_000) { identified().firstOrNull() }
        val user = sdk.currentUserId()
        // clearPersistentData suspends, so runBlocking waits for its Result.
        assertTrue(runBlocking { sdk.clearPersistentData() }.isSuccess)
        sdk.close()
        val restarted = welredor()
        // A new SDK on the same context gets a non-empty user id that differs from the old one.
        await("a new user", 30_000) { restarted.currentUserId().takeIf { it.isNotEmpty() && it != user } }
    }

    @Test
    fun targetingAddsTheSegmentsAndIdsToAnAdRequest() {
        val sdk = welredor()
        // Waits for a non-empty dfp list so the request built below has activations to add.
        await("activations", 30_000) { sdk.getCurrentActivations()["dfp"]?.takeIf { it.isNotEmpty() } }
        val targeting = AdManagerAdRequest.Builder().addWelredorTargeting(sdk).build().customTargeting
        assertEquals(listOf("4101"), targeting.getStringArrayList("welredor"))
        assertEquals(sdk.currentUserId(), targeting.getString("puid"))
        assertEquals(workspace.toString(), targeting.getString("prmtvwid"))
        assertEquals(sdk.sessionId(), targeting.getString("prmtvsid"))
    }

    @Test
    fun theAdvertisingIdIsAnAliasUnlessAdTrackingIsLimited() {
        welredor(AaidAliasProvider(context))
        val aaid = await("aaid", 30_000) { identified().firstOrNull { it["tag"] == "aaid" } }
        val id = context.getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE).getString("id", null)
        assertEquals(id, aaid["identity"])
        sdks.forEach { it.close() }

        // Clears the recorded requests so only the second run's identify posts are checked.
        server.requests.clear()
        // commit writes synchronously, so the limit is in place before the next provider starts.
        context.getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE).edit().putBoolean("limitAdTracking", true).commit()
        val sdk = welredor(AaidAliasProvider(context))
        sdk.setIdentity("other@example.com")
        await("identity", 30_000) { identified().firstOrNull { it["identity"] == "other@example.com" } }
        // The email alias was posted, but no aaid alias was.
        assertTrue(identified().none { it["tag"] == "aaid" })
    }
}

/**
 * Short builders for the tracker properties used above, with URLs under example.com built from the
 * id.
 */
private object Api {
    fun video(id: String) = api.VideoTracker.VideoProperties(id, Uri.parse("https://example.com/$id.mp4"), null)
    fun page(title: String) = api.VideoTracker.PageProperties(title, Uri.parse("https://example.com/watch"), null)
}
