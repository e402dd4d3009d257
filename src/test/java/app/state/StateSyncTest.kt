/*
 * Runs a StateSynchroniser between an engine loaded with the test project and a backend whose
 * server records requests and can fail a path. Tests start a user, track page views and wait until
 * the stored last-sent state reaches an offset or user. They then check the posts to /api/state,
 * the stored active keys and the metrics tracked. The last test runs LegacyStateSyncer twice over
 * one migrated state: the refused post keeps the state and the accepted one clears it.
 */
package app.state

import app.deviceid.DeviceIdProvider
import app.deviceid.Engine
import com.welredor.android.common.moshi.DateAdapter
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.state.PersistedState
import app.query.QueryStates
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdktest.Backend
import sdktest.PROJECT
import sdktest.Stored
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class StateSyncTest {
    private val backend = Backend()
    private val engine = Engine(backend.logger, System::currentTimeMillis).apply { loadScript(PROJECT) }
    private val lastSent = Stored<PersistedState>()
    private val external = Stored<Pair<String, String>>()
    private val deviceIds = DeviceIdProvider(Stored()) { "device-1" }
    private val measured = mutableListOf<StateSyncMetrics.Metric>()
    private val metrics = object : StateSyncMetrics {
        // Runs the measured block and records the metric it was tracked under.
        override fun <T> trackTime(f: () -> T, metric: StateSyncMetrics.Metric): T = f().also { measured += metric }
    }
    private val synchroniser = StateSynchroniser(lastSent, external, deviceIds, backend.config, backend.api(), backend.errorHandler, metrics, System::currentTimeMillis)

    init {
        // Runs before any test starts the synchroniser, so every sync uses a watch interval of 0.
        backend.configs.onNext(backend.configs.value!!.copy(watchInterval = 0))
    }

    @After
    fun stop() = backend.close()

    /**
     * Every request to /api/state here carries a map body.
     */
    private fun posts() = backend.requests("/api/state").map { it.body as Map<*, *> }

    /**
     * One page view by "user-1" in session "s-1", stamped now, which activates query 1.
     */
    private fun pageView() = engine.trackEvents(listOf(Event("Pageview", emptyMap(), DateAdapter.toDateString(Date()), "s-1", "user-1")))

    private fun startUser() {
        // The engine fills all three roles, and syncing starts before the user is set, so that
        // first update is synchronised at offset 1.
        backend.start(synchroniser.synchronise(engine, engine, engine))
        engine.updateUser("user-1", true, "", emptyMap(), LookalikeData(emptyList()), true)
    }

    @Test
    fun aQueryStateChangeIsSynchronisedAndItsOffsetStored() {
        startUser()
        backend.await("first sync") { lastSent.get()?.takeIf { it.offset == 1L } }
        pageView()

        val stored = backend.await("second sync") { lastSent.get()?.takeIf { it.offset == 2L } }
        assertEquals(setOf("1"), stored.state.activeKeys)
        assertEquals("user-1", stored.userId)
        // the first read of a user asks for what it has not seen; the change goes with the offset answered
        assertEquals(listOf("true", "false"), backend.requests("/api/state").map { it.query["fetchUnseen"] })
        // JSON numbers come back as doubles.
        assertEquals(listOf(0.0, 1.0), posts().map { it["lastModified"] })
        assertEquals(listOf("user-1"), posts().map { it["uid"] }.distinct())
        assertEquals(listOf("device-1"), posts().map { it["deviceId"] }.distinct())
        assertEquals("user-1", external.get()!!.first)
        // Sorted and deduplicated, these two metrics are the only ones tracked, however many times
        // each was tracked.
        assertEquals(listOf(StateSyncMetrics.Metric.CalculateDelta, StateSyncMetrics.Metric.UpdateExternal), measured.distinct().sorted())
    }

    @Test
    fun anUnchangedStateIsNotSentAndAnotherUsersStoredStateIsNotTheBase() {
        // Another user's state at offset 7 is stored first; the first post for user-1 still goes
        // out with lastModified 0.
        lastSent.store(PersistedState("user-0", 7, QueryStates.empty()))
        startUser()
        backend.await("first sync") { lastSent.get()?.takeIf { it.userId == "user-1" } }
        assertEquals(0.0, posts().single()["lastModified"])

        engine.updateData(emptyMap(), LookalikeData(emptyList()), "user-1" to emptySet())
        // the change after it is the next post
        pageView()
        backend.await("page view synchronised") { lastSent.get()?.takeIf { "1" in it.state.activeKeys } }
        assertEquals(listOf(0.0, 1.0), posts().map { it["lastModified"] })
    }

    @Test
    fun aServerErrorIsRetried() {
        // After one 500 answer, two posts are made, the failed one and its retry, before offset 1
        // is stored.
        backend.server.fail("/api/state", 500)
        startUser()
        backend.await("sync after retry") { lastSent.get()?.takeIf { it.offset == 1L } }
        assertEquals(2, posts().size)
    }

    @Test
    fun aMigratedLegacyStateIsSentOnceAndKeptWhenRefused() {
        val migrated = Stored("user-1" to """{"legacy": true}""")
        // The 400 answer refuses the legacy post, so an error is reported and the migrated pair is
        // kept.
        backend.server.fail("/api/state/legacy", 400)
        backend.start(LegacyStateSyncer(migrated, deviceIds, backend.api(), backend.errorHandler).synchronise())
        backend.await("refusal reported") { true.takeIf { "Error posting legacy state" in backend.errors } }
        assertEquals("user-1", migrated.get()?.first)

        // A second syncer over the same store finds the pair again, sends it and empties the
        // store.
        backend.start(LegacyStateSyncer(migrated, deviceIds, backend.api(), backend.errorHandler).synchronise())
        backend.await("sent") { true.takeIf { migrated.get() == null } }
        assertNull(migrated.get())
        val body = backend.requests("/api/state/legacy").last().body as Map<*, *>
        // The legacy data goes as its raw JSON string, with lastModified 0.
        assertEquals(mapOf("uid" to "user-1", "deviceId" to "device-1", "data" to """{"legacy": true}""", "lastModified" to 0.0), body)
    }
}
