package welredor

import apiserver.ApiServer
import com.welredor.android.ServerSettingsApp
import example.ExampleApp
import example.PigeonValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ServerSettingsApp::class)
class WelredorPluginTest {
    /**
     * The server is handed to ServerSettingsApp before the app is built.
     */
    private val server = ApiServer().also { ServerSettingsApp.server = it }
    private val app = ExampleApp(out = {})

    /**
     * Sends the arguments as a list on the named channel; the reply value is a list.
     */
    private fun send(channel: String, vararg input: Any?) = app.dart.send("dev.flutter.pigeon.asiaone_welredor.$channel", input.toList()).value as List<*>

    /**
     * Calls initWith with the given key and a second fixed UUID; a missing reply gives null.
     */
    private fun initialize(key: String) =
        app.dart.send("dev.flutter.pigeon.asiaone_welredor.AsiaoneWelredorHostApi.initWith", listOf(PigeonValue(128, listOf(key, "3b1e6a52-7a4f-4c7e-9d2c-1a2b3c4d5e6f")))).value as List<*>?

    private fun tracker(method: String, id: String) = send("APPageTrackersHostApi.${method}PageTrackerWith", PigeonValue(129, listOf(id)))

    @After
    fun close() {
        // runCatching lets the server still be closed if closing the SDK throws.
        runCatching { WelredorHolder.welredor.close() }
        server.close()
    }

    /**
     * Posts are event batches; this flattens them into single event maps.
     */
    private fun events() = server.posted("/api/events").flatMap { it as List<*> }.map { it as Map<*, *> }

    @Test
    fun pageTrackersSendTheirPageviewsWithPropertiesSessionAndEngagement() {
        assertEquals(listOf(null), initialize("4f2c8d3e-1b5a-4e6f-8a7b-9c0d1e2f3a4b"))
        // The properties include a nested map and a null value.
        val create = { id: String, title: String -> send("APPageTrackersHostApi.createPageTrackerWith", PigeonValue(128, listOf(id, title, "https://example.com/$id", "https://example.com/home", mapOf("section" to id, "tags" to mapOf("a" to 1), "none" to null)))) }
        assertEquals(listOf(null), create("first", "First page"))
        assertEquals(listOf(null), tracker("pause", "first"))
        // The first page stays paused for 1.5 s before it resumes.
        Thread.sleep(1500)
        assertEquals(listOf(null), tracker("resume", "first"))
        assertEquals(listOf(null), tracker("stop", "first"))
        assertEquals(listOf(null), create("second", "Second page"))
        assertEquals(listOf(null), tracker("stop", "second"))

        val end = System.currentTimeMillis() + 30_000
        // Runs the app until both engagement events are posted, for at most 30 s.
        while (events().count { it["name"] == "PageviewEngagement" } < 2 && System.currentTimeMillis() < end) app.idle(200)
        // Sorting by section gives first, then second, whatever order they were posted in.
        val pages = events().filter { it["name"] == "Pageview" }.sortedBy { (it["properties"] as Map<*, *>)["section"] as String }
        assertEquals(listOf("first", "second"), pages.map { (it["properties"] as Map<*, *>)["section"] })
        // JSON numbers are read back as doubles, so 1 becomes 1.0.
        assertEquals(mapOf("a" to 1.0), (pages[0]["properties"] as Map<*, *>)["tags"])
        val client = (pages[0]["properties"] as Map<*, *>)["client"] as Map<*, *>
        assertEquals(listOf("https://example.com/first", "First page", "https://example.com/home"), listOf(client["url"], client["title"], client["referrer"]))
        assertTrue(pages.all { it["sessionId"] != null && it["userId"] != null })
        val engagements = events().filter { it["name"] == "PageviewEngagement" }.sortedBy { (it["properties"] as Map<*, *>)["section"] as String }
        // the first page's paused second and a half is not engaged time
        assertTrue(((engagements[0]["properties"] as Map<*, *>)["engaged_time"] as Double) < 1.0)
        assertTrue(engagements.all { (it["properties"] as Map<*, *>)["engaged_time"] is Double })
        // each page's events share its view
        assertEquals(pages.map { it["viewId"] }, engagements.map { it["viewId"] })
    }

    @Test
    fun aKeyThatIsNotAUuidThrowsOutOfTheHandlerAndAnUnknownOrRepeatedIdAnswerErrors() {
        // the engine answers an exception that escapes the handler with no reply
        assertEquals(null, initialize("not-a-uuid"))
        // The engine keeps the exception that escaped; the next valid call still succeeds.
        assertTrue(app.dart.uncaught.single() is IllegalArgumentException)
        assertEquals(listOf(null), initialize("4f2c8d3e-1b5a-4e6f-8a7b-9c0d1e2f3a4b"))
        // An error reply holds the exception's name as its first element.
        assertEquals("PageTrackerNotFoundException", tracker("stop", "unknown")[0])
        val input = PigeonValue(128, listOf("twice", null, null, null, null))
        assertEquals(listOf(null), send("APPageTrackersHostApi.createPageTrackerWith", input))
        // Creating a tracker with an id already in use replies with an error.
        assertEquals("Exception", send("APPageTrackersHostApi.createPageTrackerWith", input)[0])
        tracker("stop", "twice")
    }

    @Test
    fun detachingClearsTheChannels() {
        // Destroying the engine detaches the plugin, whose handlers must be gone from both APIs.
        app.engine.destroy()
        assertFalse(app.engine.hasHandler("dev.flutter.pigeon.asiaone_welredor.AsiaoneWelredorHostApi.initWith"))
        assertFalse(app.engine.hasHandler("dev.flutter.pigeon.asiaone_welredor.APPageTrackersHostApi.stopPageTrackerWith"))
    }
}
