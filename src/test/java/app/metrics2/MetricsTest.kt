/*
 * Checks metric tracking and publishing over an in-memory database and a test backend. A tracker
 * samples each user once against the configured chance, stores metrics up to the cache limit and
 * updates the SDK state. A publisher sends the stored metrics in batches of the configured size
 * and drops or keeps a batch according to the server's error. The RxJava scheduler hooks in init,
 * reset after each test, make all of this run synchronously on the test thread.
 */
package app.metrics2

import androidx.room.Room
import app.config.ConfigProvider
import app.errors.PreferenceCache
import app.errors.StorageKey
import app.errors.WelredorStorageProvider
import app.platform.Platform
import app.platform.PlatformProvider
import app.query.QueryStates
import com.welredor.android.common.room.WelredorDb
import com.welredor.android.config.api.model.SdkConfiguration
import app.query.QueryState
import com.welredor.android.metrics.SdkMetrics
import com.welredor.android.metrics.SdkState
import com.welredor.android.metrics.api.MetricApi
import app.json.commands.CommandParser
import app.query.QueryResult
import io.reactivex.Observable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdktest.Backend
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MetricsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val backend = Backend()
    private val server = backend.server
    /**
     * Running queries and transactions in place means each DAO write is done before the call
     * returns.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, WelredorDb::class.java).allowMainThreadQueries()
        .setQueryExecutor { it.run() }.setTransactionExecutor { it.run() }.build()
    private val reporter = backend.reporter
    private val handler = backend.errorHandler
    private val api = backend.api<MetricApi>()
    /**
     * Stores each user id paired with its drawn chance value, kept under a separate cache name.
     */
    private val chances = StorageKey.UserIdToMetricChanceKey.createValue(WelredorStorageProvider(PreferenceCache("metrics", context, backend.moshi), backend.moshi, reporter))
    private val userIds = BehaviorSubject.createDefault("user-1")
    /**
     * Chance draws, taken from the front one at a time; 30 is within the chance of 50.
     */
    private val draws = mutableListOf(30)
    /**
     * Changed through the MetricUpdater below, where a function returning null leaves it as it
     * was.
     */
    private var sdkMetrics = SdkMetrics.initial()

    init {
        // The tracker's stores (io) and the publisher's flush timer (computation) run in place here, so each
        // metric is stored when tracked and each publish is sent before subscribe returns
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxJavaPlugins.setComputationSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun stop() {
        RxJavaPlugins.reset()
        backend.close()
        db.close()
    }

    private fun config(config: SdkConfiguration) = object : ConfigProvider {
        override val configuration = Observable.just(config)
    }

    /**
     * At most 2 metrics per post, no flush delay, and at most 5 stored metrics.
     */
    private val settings = SdkConfiguration(metricChance = 50, metricBatchSizeLimit = 2, metricFlushDelay = 0, metricCacheSizeLimit = 5)

    private fun tracker(): MetricsTracker {
        // The same state under two keys, so the tracked total of segments is 2.
        val state = QueryState("c", CommandParser.parse(Json.parseToJsonElement("""["p",1]""")), QueryResult(true), emptyMap())
        return MetricsTracker(
            Observable.just(QueryStates.create(mapOf("1" to state, "2" to state))), config(settings), userIds, chances,
            db.eventDao(), db.metricDao(), { "client-1" }, reporter, MetricUpdater { f -> f(sdkMetrics)?.let { sdkMetrics = it } },
            { draws.removeAt(0) }, { Date(1000) },
        ).also { it.track().subscribe() }
    }

    @Test
    fun metricsAreRecordedStoredAndPublishedInBatches() {
        val tracker = tracker()
        tracker.trackMetric(Metric.initialisationTaskDurationSeconds(1500))
        // trackApiCall returns the block's own result while recording its duration.
        assertEquals(42, tracker.trackApiCall(ApiCallName.TRACK_EVENT) { 42 })
        tracker.flush()
        // Four metrics are stored: the initialisation duration, the call duration and the two heap
        // metrics named below.
        assertEquals(4, db.metricDao().batchSize)
        assertEquals(1500L, sdkMetrics.initialisationTaskDuration)
        assertEquals(SdkState.Running, sdkMetrics.state)
        assertEquals(2, sdkMetrics.totalSegments)

        MetricPublisher(api, db.metricDao(), handler, backend.logger, config(settings), false, PlatformProvider { Platform.Flutter })
            .publish().subscribe().dispose()
        assertEquals(0, db.metricDao().batchSize)
        val posts = server.requests.filter { it.path == "/api/metrics" }
        // Four stored metrics with a batch limit of 2 give two posts of 2.
        assertEquals(listOf(2, 2), posts.map { ((it.body as Map<*, *>)["metrics"] as List<*>).size })
        assertEquals(listOf("client-1", "client-1"), posts.map { it.query["apiKey"] })
        assertEquals(
            mapOf("platformName" to "flutter", "clientVersion" to "1.9.0", "contextDimensions" to mapOf("total_events" to 0.0, "total_segments" to 2.0)),
            (posts[0].body as Map<*, *>)["context"],
        )
        val names = posts.flatMap { post -> ((post.body as Map<*, *>)["metrics"] as List<*>).map { (it as Map<*, *>)["name"] } }
        assertEquals(
            setOf("sdk_initialisation_task_duration_seconds", "sdk_function_call_duration_seconds", "sdk_heap_memory_bytes_used", "sdk_heap_memory_limit_fraction_used"),
            names.toSet(),
        )
    }

    @Test
    fun onlyUsersWithinTheChanceStoreMetricsUpToTheCacheLimit() {
        // user-1 draws 90, outside the chance of 50
        draws.add(0, 90)
        val tracker = tracker()
        tracker.trackMetric(Metric.customMetric("m", 0))
        assertEquals(0, db.metricDao().batchSize)
        // user-2 draws 30 and keeps it when it comes again: no draw is left to take
        userIds.onNext("user-2")
        // Three metrics, then four more after the same user id comes again, reach 7, but the cache
        // limit holds the stored count at 5.
        repeat(3) { tracker.trackMetric(Metric.customMetric("m", it)) }
        userIds.onNext("user-2")
        repeat(4) { tracker.trackMetric(Metric.customMetric("m", it)) }
        assertEquals(5, db.metricDao().batchSize)
        // The stored chance is user-2's draw, not user-1's.
        assertEquals("user-2" to 30, chances.get())
    }

    @Test
    fun aChunkRefusedWithAClientErrorIsDroppedAndOneThatFailsOnTheServerIsKept() {
        val tracker = tracker()
        repeat(2) { tracker.trackMetric(Metric.customMetric("m", it)) }
        // A server error keeps the batch, as the next assertion shows.
        server.fail("/api/metrics", 500)
        val publishing = MetricPublisher(api, db.metricDao(), handler, backend.logger, config(settings), false, PlatformProvider { Platform.Android })
            .publish().subscribe()
        assertEquals(2, db.metricDao().batchSize)

        // a new metric sends what is stored again, in chunks: the first is refused, the second taken
        server.fail("/api/metrics", 400)
        tracker.trackMetric(Metric.customMetric("m", 2))
        publishing.dispose()
        assertEquals(0, db.metricDao().batchSize)
        // Posts in order: the two metrics refused with 500, those two again refused with 400 and
        // dropped, and the new one accepted.
        assertEquals(listOf(2, 2, 1), server.requests.map { ((it.body as Map<*, *>)["metrics"] as List<*>).size })
    }
}
