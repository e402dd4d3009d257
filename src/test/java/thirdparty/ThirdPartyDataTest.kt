package thirdparty

import app.deviceid.Engine
import app.event.UserIdAndSessionId
import app.lookalike.LookalikeDataSource
import app.network.ConnectivityStatusProvider.ConnectionType
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.LookalikeData.LookalikeModel
import com.welredor.android.event.api.model.ClientInfo
import com.welredor.android.lookalike.api.LookalikeDataApi
import com.welredor.android.thirdparty.api.ThirdPartyDataApi
import context.ClientContextProvider
import model.AliasEntity
import model.TpdUsage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdktest.Backend
import sdktest.PROJECT
import sdktest.Stored
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ThirdPartyDataTest {
    private val backend = Backend()
    private val events = backend.db.eventDao()
    private val usages = backend.db.tpdUsageDao()
    /**
     * Cache of the last fetch: the aliases asked for, paired with the provider data returned.
     */
    private val cache = Stored<Pair<Map<String, String>, Map<String, List<String>>>>()
    private val fetcher = ThirdPartyDataFetcher(backend.api(), cache, backend.errorHandler)
    private val eventStore = ThirdPartyDataEventStore(events, backend.sessionIds, object : ClientContextProvider {
        override fun viewId() = "view-1"
        override fun client() = ClientInfo("https://example.com/a")
    }, backend.config, backend.reporter)
    private val processor = ThirdPartyDataProcessorImpl(backend.config, fetcher, eventStore, backend.db.aliasDao(), backend.logger)
    private val engine = Engine(backend.logger, System::currentTimeMillis).apply { loadScript(PROJECT) }
    private val usagePublisher = ThirdPartyUsagePublisher(backend.api(), usages, backend.connectivity, backend.errorHandler, backend.logger)

    /**
     * Sets a user and session first, so parts that read the session provider have one from the
     * start.
     */
    init {
        backend.sessions.onNext(UserIdAndSessionId("user-1", "s-1"))
    }

    @After
    fun stop() = backend.close()

    /**
     * Stores an alias with only a tag and an identity.
     */
    private fun alias(tag: String, identity: String) = backend.db.aliasDao().insertAliases(AliasEntity(tag, identity, null, null))

    private fun tpdRequests() = backend.requests("/api/tpd")

    @Test
    fun thirdPartyDataForAnAllowedAliasIsStoredAndItsUsageReported() {
        alias("aaid", "ad-1")
        alias("phone", "555")
        // The recorder keeps at most 10 usages; all four jobs run until the Backend is closed.
        backend.start(eventStore.process("user-1" to emptyList(), engine), processor.process(),
            ThirdPartyUsageRecorder(usages, 10, System::currentTimeMillis).record(engine), usagePublisher.publish())

        // Blocks until the processor gives its first data, that of the fetch for the aliases.
        val data = processor.thirdPartyDataObservable().blockingFirst()
        assertEquals(mapOf("provider-a" to listOf("3001", "3002"), "provider-b" to listOf("3101")), data)
        // only the allowed alias is asked for
        assertEquals(mapOf("aaid" to "ad-1"), tpdRequests().single().body)
        // One ThirdPartySegments event per provider, so two are expected.
        val stored = backend.await("events") { events.loadUnprocessedEvents().blockingGet().takeIf { it.size == 2 } }
        assertEquals(listOf("ThirdPartySegments"), stored.map { it.name }.distinct())
        assertEquals(setOf("provider-a", "provider-b"), stored.map { it.properties["data_provider"] }.toSet())

        // the engine puts the user in segment 5 through the third-party segment 3001: that use is reported
        engine.updateUser("user-1", true, "", data, LookalikeData(emptyList()), true)
        // Waits until the publisher has posted the recorded use.
        val report = backend.await("usage report") { backend.server.posted("/api/tpd/usage").firstOrNull() as Map<*, *>? }
        assertEquals(mapOf("5" to mapOf("3001" to listOf("gam"))), report["data"])
        // A reported usage is removed from the table.
        backend.await("reported usage removed") { usages.observeUsages().blockingFirst().takeIf { it.isEmpty() } }
    }

    @Test
    fun aDisallowedAliasFetchesNothingAndCachedDataIsGivenFirstButNotStoredAgain() {
        alias("phone", "555")
        backend.start(processor.process(), eventStore.process("user-1" to emptyList(), engine))
        // "phone" is not an allowed alias in the configuration, so nothing is fetched and the data
        // is empty.
        assertEquals(emptyMap<String, List<String>>(), processor.thirdPartyDataObservable().blockingFirst())

        // Cached data for exactly the alias set about to be stored, with a provider the server
        // never serves.
        cache.store(mapOf("aaid" to "ad-1") to mapOf("provider-c" to listOf("9")))
        backend.server.fail("/api/tpd", 400)
        alias("aaid", "ad-1")
        backend.await("cached data") { processor.thirdPartyDataObservable().blockingFirst().takeIf { it.containsKey("provider-c") } }
        // The one fetch for {aaid} was refused, yet the cached data had already been given.
        backend.await("refused fetch") { tpdRequests().takeIf { it.size == 1 } }
        // the next alias set's data, fetched, are the only ones stored
        alias("email", "a@example.com")
        val stored = backend.await("events") { events.loadUnprocessedEvents().blockingGet().takeIf { it.isNotEmpty() } }
        // Only the later fetched providers were stored; the cached "provider-c" was not written as
        // events.
        assertEquals(setOf("provider-a", "provider-b"), stored.map { it.properties["data_provider"] }.toSet())
        // "phone" never appears in a request; the second request carries both allowed aliases.
        assertEquals(listOf(mapOf("aaid" to "ad-1"), mapOf("aaid" to "ad-1", "email" to "a@example.com")), tpdRequests().map { it.body })
    }

    @Test
    fun aRefusedUsageIsDroppedAUsageFailingOnTheServerKeptAndNothingIsSentOffline() {
        fun usage(user: String) = usages.insertWithLimit(10, TpdUsage(time = Date(), userId = user, tpdSegments = mapOf("5" to mapOf("3001" to listOf("gam")))))
        // While disconnected, the publisher must send nothing.
        backend.connection.onNext(ConnectionType.NOT_CONNECTED)
        usage("user-1")
        backend.start(usagePublisher.publish())
        // The first post, sent once connected, is refused with 400.
        backend.server.fail("/api/tpd/usage", 400)
        backend.connection.onNext(ConnectionType.WIFI)
        backend.await("refused usage removed") { usages.observeUsages().blockingFirst().takeIf { it.isEmpty() } }
        // the one request went out once online, and was refused
        assertEquals(listOf("Welredor error - code: 400, error: RequestError(code=400, message=failure)"), backend.errors)
        assertEquals(1, backend.requests("/api/tpd/usage").size)

        // Every attempt in this part fails with 500, so the retries all fail.
        backend.server.fail("/api/tpd/usage", 500, times = 100)
        usage("user-2")
        // The second logged error marks the publisher giving up on "user-2"'s usage.
        backend.await("attempts given up") { backend.errors.takeIf { it.size == 2 } }
        // A usage that failed on the server is kept for later, unlike the refused one.
        assertEquals(listOf("user-2"), usages.observeUsages().blockingFirst().map { it.userId })
    }

    @Test
    fun lookalikesRefreshOnANewSessionAndFallBackToTheCache() {
        val cached = LookalikeData(listOf(LookalikeModel("m0", emptyMap())))
        val served = LookalikeData(listOf(LookalikeModel("m1", mapOf("2001" to mapOf("score" to 0.8)))))
        val stored = Stored(cached)
        // The stored value starts as "cached"; the server's lookalikes should replace it.
        val source = LookalikeDataSource("ws-1", backend.api<LookalikeDataApi>(), backend.sessionIds, stored, backend.errorHandler)
        backend.start(source.syncLookalikes())
        assertEquals(served, source.lookalikeData().blockingFirst())
        assertEquals(served, stored.get())
        // The first session is served by the initial load, with no second request.
        assertEquals(1, backend.requests("/api/lookalikes/ws-1").size)

        // the first session was covered by the first load; the source now watches for the next
        backend.await("session watch") { true.takeIf { backend.sessions.hasObservers() } }
        // A new session id triggers a second fetch.
        backend.sessions.onNext(UserIdAndSessionId("user-1", "s-2"))
        backend.await("refetch") { backend.requests("/api/lookalikes/ws-1").takeIf { it.size == 2 } }

        stored.store(cached)
        // The server refuses workspace ws-2 with 404, so its source keeps the stored value.
        backend.server.fail("/api/lookalikes/ws-2", 404)
        val offline = LookalikeDataSource("ws-2", backend.api<LookalikeDataApi>(), backend.sessionIds, stored, backend.errorHandler)
        backend.start(offline.syncLookalikes())
        assertEquals(cached, offline.lookalikeData().blockingFirst())
    }
}
