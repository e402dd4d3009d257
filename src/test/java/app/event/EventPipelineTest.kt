/*
 * Runs the event pipeline end to end against an in-process backend: stored events are published to
 * a test server, segment changes from the engine become stored events, placeholders in properties
 * are filled from server lookups, and sessions change on timeout and on a new user. The DAO, the
 * config subject and the user-id subject are shared fields wired into real collaborators. Each
 * test starts only the streams it needs with backend.start, then polls with backend.await until
 * the server or DAO reaches the expected state. backend.close in the @After method ends those
 * streams.
 */
package app.event

import alias.UserIdProvider
import app.deviceid.Engine
import app.query.QueryStates
import com.welredor.android.EventProperties
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.api.WatsonApi
import com.welredor.android.event.api.model.ClientInfo
import context.ClientContextProvider
import io.reactivex.subjects.BehaviorSubject
import kotlinx.coroutines.GlobalScope
import model.EventEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdktest.Backend
import sdktest.PROJECT
import sdktest.Stored
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class EventPipelineTest {
    private val backend = Backend()
    private val dao = backend.db.eventDao()
    /**
     * Sum of the event counts passed to eventsPublishFailed, which the offline case waits on.
     */
    private val failedPublishes = AtomicInteger()
    /**
     * Runs each tracked block in place and records nothing except the failed-publish counts.
     */
    private val metrics = object : EventMetrics {
        override fun <T> trackEvents(f: () -> T) = f()
        override fun <T> trackScriptUpdate(f: () -> T) = f()
        override fun eventsPublished(count: Int) = Unit
        override fun eventsPublishFailed(count: Int) { failedPublishes.addAndGet(count) }
        override fun onlineStatus(online: Boolean) = Unit
        override fun stateSize(size: Int) = Unit
        override fun updateStats() = Unit
        override fun flush() = Unit
    }
    private val recorder = object : EventDebugRecorder {
        override suspend fun recordTracked(events: List<EventEntity>) = Unit
        override suspend fun recordPublished(events: List<EventEntity>, code: Int?, error: String?) = Unit
    }

    /**
     * Holds the current user id: getUserId reads its latest value and setUserId pushes a change to
     * every observer, such as the session manager.
     */
    private val users = BehaviorSubject.createDefault("user-1")
    private val userIds = object : UserIdProvider {
        override fun observeUserId() = users
        override fun getUserId() = users.value!!
        override fun setUserId(id: String) = users.onNext(id)
    }
    /**
     * Numbers the session ids the manager generates, "s-1", "s-2" and so on, so each new session
     * gets a distinct id.
     */
    private var sessionCount = 0
    /**
     * Kept as a field so a test can read the session id the manager stored.
     */
    private val sessionIds = Stored<String>()
    private val sessions = SessionManager(Stored(), sessionIds, userIds, backend.config, backend.logger, { "s-${++sessionCount}" }, System::currentTimeMillis)
    private val engine = Engine(backend.logger, System::currentTimeMillis)
    private val segmentEvents = SegmentEventProcessor(dao, sessions, object : ClientContextProvider {
        override fun viewId() = "view-1"
        override fun client() = ClientInfo("https://example.com/a")
    }, backend.config, backend.logger)
    private val publisher = EventPublisher(backend.api(), dao, backend.errorHandler, metrics, backend.logger, backend.config, recorder, GlobalScope)

    init {
        // A publish that waits no time can be cut off by its own timer (RxJava interrupts the thread it
        // runs on when the timer's task is disposed), so the tests wait a second.
        configure { copy(publishIntervalSeconds = 1) }
    }

    /**
     * Applies the copy to the current configuration and emits the result, so every subscriber to
     * the backend's configuration sees the new settings.
     */
    private fun configure(change: SdkConfiguration.() -> SdkConfiguration) =
        backend.configs.onNext(backend.configs.value!!.change())

    @After
    fun stop() = backend.close()

    /**
     * Flattens every batch posted to the events path into one list of event maps, in posting
     * order, including batches the server refused.
     */
    private fun posted() = backend.server.posted("/api/events").flatMap { it as List<*> }.map { it as Map<*, *> }

    /**
     * A session id is set only when a user id is given; with no user the event has no session.
     */
    private fun event(name: String, userId: String? = null) =
        EventEntity(userId = userId, name = name, time = Date(), sessionId = userId?.let { "s" }, visitId = "v", segments = emptyList(), properties = mapOf("k" to "v"))

    @Test
    fun aClientErrorMarksABatchInvalidAndANetworkErrorLeavesItForRetry() {
        backend.start(publisher.publishEvents())
        // From here the server answers event posts with 400.
        backend.server.fail("/api/events", 400)
        dao.addEvents(100, event("Refused", "u"))
        // Waits for a single request and an empty pending set: the refused batch left the pending
        // set instead of staying there for a retry.
        backend.await("refused batch marked invalid") { dao.observePending().blockingGet().takeIf { it.isEmpty() && backend.server.requests.size == 1 } }
        // The invalid event is also no longer returned for its user.
        assertEquals(emptyList<EventEntity>(), dao.loadEvents("u").blockingGet())

        backend.offline = true
        dao.addEvents(100, event("Offline", "u"))
        // A network failure counts the one event as failed while it stays pending, as the next
        // assertion checks.
        backend.await("failed publish") { failedPublishes.get().takeIf { it == 1 } }
        assertEquals(listOf("Offline"), dao.observePending().blockingGet().map { it.name })
        backend.offline = false
        // Going back online and adding an event lets the event still pending go out as well.
        dao.addEvents(100, event("Online", "u"))
        // the server got the refused batch, then the one left unsent with the new one
        backend.await("both published") { posted().takeIf { it.size == 3 } }
        assertEquals(listOf("Refused", "Offline", "Online"), posted().map { it["name"] })
    }

    @Test
    fun anEventThatCannotBeSentIsMarkedInvalidAndPublishingGoesOn() {
        backend.start(publisher.publishEvents())
        // With no session id the event cannot be sent, so it has to be marked invalid for the
        // pending set to empty.
        dao.addEvents(100, event("NoSession", "u").copy(sessionId = null))
        backend.await("event without a session marked invalid") { dao.observePending().blockingGet().takeIf { it.isEmpty() } }
        // two, so that the pending count differs from the one before even if the store reports both changes at once
        dao.addEvents(100, event("Later", "u"), event("Later", "u"))
        backend.await("later events published") { posted().takeIf { it.size == 2 } }
        assertEquals(listOf("Later", "Later"), posted().map { it["name"] })
    }

    @Test
    fun aPassThatANewerOneReplacesLeavesItsEventsToIt() {
        // Counted down once the first request is inside the interceptor, so the test knows that
        // request is in flight.
        val held = CountDownLatch(1)
        // Releases the blocked first request when the test ends; until then it waits up to 20
        // seconds.
        val release = CountDownLatch(1)
        // Only the first request is held, so later requests go straight to the server.
        val first = AtomicBoolean(true)
        // the first request waits, in flight, until the test ends
        val client = backend.client().newBuilder().addInterceptor { chain ->
            if (first.getAndSet(false)) { held.countDown(); release.await(20, TimeUnit.SECONDS) }
            chain.proceed(chain.request())
        }.build()
        // Built over the client with the holding interceptor, in place of the shared publisher.
        backend.start(EventPublisher(backend.api<EventApi>(client = client, async = true), dao, backend.errorHandler, metrics, backend.logger, backend.config, recorder, GlobalScope).publishEvents())
        try {
            dao.addEvents(100, event("Held", "u"))
            // The second event is added only once the first request is blocked, so it arrives
            // while the first pass is still waiting.
            assertTrue(held.await(10, TimeUnit.SECONDS))
            dao.addEvents(100, event("Next", "u"))
            // The held request cannot reach the server before release, so both events posted here
            // come from the newer pass.
            backend.await("both published by the newer pass") { posted().takeIf { it.size == 2 } }
            assertEquals(listOf("Held", "Next"), posted().map { it["name"] })
        } finally {
            // In finally so that the interceptor thread is let go even when an assertion fails.
            release.countDown()
        }
    }

    @Test
    fun aSegmentEnteredAndLeftGivesItsTwoEvents() {
        // Segment events need the project script loaded before the user and data updates.
        engine.loadScript(PROJECT)
        backend.start(sessions.run(), segmentEvents.process(engine))
        segmentEvents.initialiseWithUser("user-1", QueryStates.empty())
        engine.updateUser("user-1", true, "", emptyMap(), LookalikeData(emptyList()), true)
        // This data enters the user into a segment, giving one stored entry event; the empty data
        // given below takes the user out again.
        engine.updateData(mapOf("provider-a" to listOf("3001")), LookalikeData(emptyList()), "user-1" to emptySet())
        backend.await("segment entry") { dao.loadUnprocessedEvents().blockingGet().takeIf { it.size == 1 } }
        engine.updateData(emptyMap(), LookalikeData(emptyList()), "user-1" to emptySet())

        val events = backend.await("segment events") { dao.loadUnprocessedEvents().blockingGet().takeIf { it.size == 2 } }
        assertEquals(listOf("SegmentEntry", "SegmentExit"), events.map { it.name })
        // Both events carry the segment number as a Double, 5.0.
        assertEquals(listOf(5.0, 5.0), events.map { it.properties["segment_number"] })
        // The entry event lists the segment the user is now in; the exit event lists none.
        assertEquals(listOf(listOf("5"), emptyList()), events.map { it.segments })
        // The last segment state is the user with no segments left.
        assertEquals("user-1" to emptySet<String>(), segmentEvents.segmentStateObservable().blockingFirst())
    }

    /**
     * Shares the backend's synchronous api, so its geo answers come back during the enrich call.
     */
    private val enricher = PropertyEnricher(
        GeoIspProvider(backend.api(), System::currentTimeMillis),
        WatsonInformationRepository(backend.api<WatsonApi>()),
        backend.config, backend.errorHandler, backend.logger,
    )

    @Test
    fun enrichmentFillsThePlaceholdersFromTheServer() {
        val properties = EventProperties(mapOf(
            "country" to EventProperties.country(), "isp" to EventProperties.isp(), "plain" to 1,
            "page" to EventProperties(mapOf("language" to EventProperties.language(), "topics" to EventProperties.categoryLabels())),
        ))
        // blockingGet waits until every placeholder, including nested ones, has been answered.
        val enriched = enricher.enrich(properties, ClientInfo("https://example.com/a")).blockingGet()
        assertEquals("GB", enriched["country"])
        assertEquals("Loopback Broadband", enriched["isp"])
        assertEquals(1, enriched["plain"])
        assertEquals(mapOf("language" to "en", "topics" to listOf("/sports/football")), enriched["page"])
        // Besides the filled placeholders, the result gains a "client" entry holding the
        // ClientInfo passed in.
        assertEquals(ClientInfo("https://example.com/a"), enriched["client"])
        // a list keeps its order while its placeholders are answered later
        val later = PropertyEnricher(GeoIspProvider(backend.api(async = true), System::currentTimeMillis), WatsonInformationRepository(backend.api<WatsonApi>()),
            backend.config, backend.errorHandler, backend.logger)
        // With the asynchronous api the geo answer comes after the list is built, yet the filled
        // map stays first and the 2 second.
        val list = listOf(EventProperties(mapOf("country" to EventProperties.country())), 2)
        assertEquals(listOf(mapOf("country" to "GB"), 2), later.enrich(EventProperties(mapOf("list" to list)), ClientInfo(null)).blockingGet()["list"])
    }

    @Test
    fun withoutAPageUrlOrWithItsSourceOffAPlaceholderIsLeftOutAndGeoIsAskedOnce() {
        val properties = EventProperties(mapOf("country" to EventProperties.country(), "language" to EventProperties.language()))
        // With no page URL the language placeholder has no source and is left out, while country
        // is still answered by geo.
        assertEquals(setOf("country", "client"), enricher.enrich(properties, ClientInfo(null)).blockingGet().keys)
        assertEquals("GB", enricher.enrich(properties, ClientInfo(null)).blockingGet()["country"])
        // Two enrich calls make only one geo request, so the first answer is reused.
        assertEquals(1, backend.requests("/api/geo").size)

        // A negative geo timeout turns that source off: country is left out, while language now
        // has a page URL and is filled.
        configure { copy(geoIspTimeoutSeconds = -1) }
        assertEquals(setOf("language", "client"), enricher.enrich(properties, ClientInfo("https://example.com/a")).blockingGet().keys)
    }

    @Test
    fun theSessionChangesAfterTheTimeoutAndForANewUserWhenThePreviousUsersStoredEventsGo() {
        // A one-second timeout lets the session expire within the five-second wait below.
        configure { copy(sessionTimeoutInSeconds = 1) }
        backend.start(sessions.run(), UserIdMonitor(userIds, dao).monitor())
        // One stored event for each user, so the purge below can be seen as the count going from 2
        // to 1.
        dao.addEvents(100, event("Old", "user-1"), event("New", "user-2"))
        val first = sessions.sessionIdObservable().blockingFirst()
        // Waits up to five seconds for a new session id, which comes from the timeout while the
        // user is still user-1.
        val second = sessions.sessionIdObservable().filter { it != first }.timeout(5, TimeUnit.SECONDS).blockingFirst()
        assertEquals("user-1", second.userId)
        assertNotEquals(first.sessionId, second.sessionId)

        // A 60-second timeout keeps the session from expiring again during the rest of the test.
        configure { copy(sessionTimeoutInSeconds = 60) }
        sessions.onActivity()
        users.onNext("user-2")
        val third = sessions.sessionIdObservable().filter { it.userId == "user-2" }.timeout(5, TimeUnit.SECONDS).blockingFirst()
        assertTrue(third.sessionId !in setOf(first.sessionId, second.sessionId))
        // The new session id is also written to the stored value.
        assertEquals(third.sessionId, sessionIds.get())
        // The monitor removes the previous user's stored events, leaving only user-2's.
        backend.await("stored events of the previous user purged") { dao.size().takeIf { it == 1 } }
        assertEquals(listOf("New"), dao.loadEvents("user-2").blockingGet().map { it.name })
    }
}
