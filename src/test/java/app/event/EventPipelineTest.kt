package app.event

import java.util.concurrent.CopyOnWriteArrayList
import sdktest.ErrorLog
import sdktest.await
import alias.UserIdProvider
import androidx.room.Room
import apiserver.ApiServer
import app.config.ConfigProvider
import app.deviceid.Engine
import app.deviceid.QueryStateEngine
import app.deviceid.QuerySegmentsProvider
import app.deviceid.QueryStateProvider
import app.deviceid.SchedulerProvider
import app.deviceid.StateSyncEngine
import app.deviceid.ScriptRepository
import app.errors.MutableValue
import app.json.adapters.EitherAdapterFactory
import app.lookalike.LookalikeSource
import app.network.ConnectivityStatusProvider
import app.network.RetryErrorHandler
import app.query.QueryStates
import app.reporting.ErrorReporter
import app.state.LegacyStateSync
import app.state.Synchroniser
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.welredor.android.EventProperties
import com.welredor.android.common.model.RequestError
import com.welredor.android.common.moshi.DateAdapter
import com.welredor.android.common.room.WelredorDb
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.api.WatsonApi
import com.welredor.android.event.api.model.ClientInfo
import com.welredor.android.script.api.ScriptApi
import context.ClientContextProvider
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import kotlinx.coroutines.GlobalScope
import model.Event2
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import thirdparty.SegmentsProcessor
import thirdparty.ThirdPartyDataEventProcessor
import thirdparty.ThirdPartyDataProcessor
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.concurrent.TimeUnit

/** A value kept in memory. */
class Stored<T>(private var value: T? = null) : MutableValue<T> {
    override fun getRaw() = value?.toString()
    override fun store(t: T) { value = t }
    override fun get() = value
}

@RunWith(RobolectricTestRunner::class)
class EventPipelineTest {
    // 1: a page view was tracked; 5: the user is in the third-party segment 3001
    private val project = """{"queries": {"queries": {
            "1": {"c": "cw", "i": [0, {"r": "t"}, {"c": "ge", "i": [1]}]},
            "5": {"c": "itp", "i": ["3001", "gam", false, "5"]}},
        "literalsLookup": [], "eventsLookup": ["PageView"], "propertiesLookup": [],
        "eventSegments": {"PageView": ["1"], "!UpdateThirdPartyData": ["5"]}, "stateSyncReplays": []},
        "queries_metadata": {"1": "c1", "5": "c5"}}"""
    private val moshi = Moshi.Builder().add(EitherAdapterFactory).add(DateAdapter).addLast(KotlinJsonAdapterFactory()).build()
    private val server = ApiServer(dataFile = File.createTempFile("api-data", ".json").apply {
        val data = moshi.adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
        writeText(data.toJson(data.fromJson(File("stubs/apiserver/api-data.json").readText())!! + ("script" to moshi.adapter(Any::class.java).fromJson(project))))
        deleteOnExit()
    })
    @Volatile private var offline = false
    @Volatile private var offlineCalls = 0
    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        if (offline) throw IOException("offline ${++offlineCalls}") else chain.proceed(chain.request())
    }.build()
    private fun retrofit(url: String) = Retrofit.Builder().baseUrl(url).client(client)
        .addConverterFactory(MoshiConverterFactory.create(moshi)).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build()
    private val eventApi = retrofit(server.baseUrl).create(EventApi::class.java)

    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), WelredorDb::class.java).allowMainThreadQueries().build()
    private val dao = db.eventDao()
    private val running = CompositeDisposable()

    private val logger = ErrorLog(CopyOnWriteArrayList())
    private val connectivity = object : ConnectivityStatusProvider {
        override fun observe() = Observable.just(ConnectivityStatusProvider.ConnectionType.WIFI)
    }
    private val errorHandler = RetryErrorHandler(connectivity, moshi.adapter(RequestError::class.java), logger, object : ErrorReporter {
        override fun report(message: String, throwable: Throwable?) = Unit
    }, retryDelayMillis = 10)
    // A publish that waits no time can be cut off by its own timer (RxJava interrupts the thread it
    // runs on when the timer's task is disposed), so the tests wait a second.
    private var configuration = SdkConfiguration(publishIntervalSeconds = 1)
    private val config = object : ConfigProvider {
        override val configuration get() = Observable.just(this@EventPipelineTest.configuration)
    }
    private val metrics = object : EventMetrics {
        override fun <T> trackEvents(f: () -> T) = f()
        override fun <T> trackScriptUpdate(f: () -> T) = f()
        override fun eventsPublished(count: Int) = Unit
        override fun eventsPublishFailed(count: Int) = Unit
        override fun onlineStatus(online: Boolean) = Unit
        override fun stateSize(size: Int) = Unit
        override fun updateStats() = Unit
        override fun flush() = Unit
    }
    private val recorder = object : EventDebugRecorder {
        override suspend fun recordTracked(events: List<Event2>) = Unit
        override suspend fun recordPublished(events: List<Event2>, code: Int?, error: String?) = Unit
    }

    private val users = BehaviorSubject.createDefault("user-1")
    private var sessionCount = 0
    private val sessionIds = Stored<String>()
    private val sessions = SessionManager(Stored(), sessionIds, object : UserIdProvider {
        override fun observeUserId() = users
        override fun getUserId() = users.value!!
        override fun setUserId(id: String) = users.onNext(id)
    }, config, logger, { "s-${++sessionCount}" }, System::currentTimeMillis)
    private val engine = Engine(logger, System::currentTimeMillis)
    private val segmentEvents = SegmentEventProcessor(dao, sessions, object : ClientContextProvider {
        override fun viewId() = "view-1"
        override fun client() = ClientInfo("https://example.com/a")
    }, config, logger)
    private val publisher = EventPublisher(eventApi, dao, errorHandler, metrics, logger, config, recorder, GlobalScope)

    @After
    fun stop() {
        running.dispose()
        db.close()
        server.close()
    }

    private fun start(vararg jobs: Completable) = jobs.forEach { running.add(it.subscribe({}, { e -> e.printStackTrace() })) }

    private fun posted() = server.posted("/api/events").flatMap { it as List<*> }.map { it as Map<*, *> }

    private fun event(name: String, userId: String? = null) =
        Event2(userId = userId, name = name, time = Date(), sessionId = userId?.let { "s" }, visitId = "v", segments = emptyList(), properties = mapOf("k" to "v"))

    @Test
    fun trackedEventsAreProcessedByTheEngineAndPublishedWithTheirSessionAndSegments() {
        val queryStates = Stored<Pair<String, QueryStates>>()
        val tpd = object : ThirdPartyDataProcessor {
            override fun process() = Completable.never()
            override fun thirdPartyDataObservable() = Observable.just(emptyMap<String, List<String>>())
        }
        val scripts = ScriptRepository("ws-1", Stored(), config, errorHandler) { ws ->
            retrofit(server.cdnBaseUrl).create(ScriptApi::class.java).getScript(ws).map { it.string() }
        }
        val stateEngine = QueryStateEngine(
            BehaviorSubject.create(), sessions, scripts, config,
            object : Synchroniser {
                override fun synchronise(stateSyncEngine: StateSyncEngine, queryStateProvider: QueryStateProvider, engineScheduler: SchedulerProvider) = Completable.never()
            },
            object : LegacyStateSync { override fun synchronise() = Completable.never() },
            EventProcessor(sessions, metrics, EventAggregator(dao, recorder, GlobalScope).events, dao, logger),
            segmentEvents,
            object : LookalikeSource {
                override fun lookalikeData() = Observable.just(LookalikeData(emptyList()))
                override fun syncLookalikes() = Completable.never()
            },
            tpd, ThirdPartyDataEventProcessor(object : SegmentsProcessor {
                override fun process(initialQuerySegments: Pair<String, List<String>>, querySegmentsProvider: QuerySegmentsProvider) = Completable.never()
            }, engine) { "user-1" to emptyList() },
            dao, Completable.never(), queryStates, Stored(), connectivity, metrics, logger, Schedulers.single(), engine,
        )
        // As the SDK starts them: the user's segments so far, then the jobs
        segmentEvents.initialiseWithUser("user-1", QueryStates.empty())
        start(sessions.run(), scripts.run(), stateEngine.run(), segmentEvents.process(engine), publisher.publishEvents())
        dao.addEvents(100, event("PageView"))

        val events = await("published page view and segment entry") { posted().takeIf { it.size >= 2 } }
        val session = sessionIds.get()
        assertEquals(listOf("PageView", "SegmentEntry"), events.map { it["name"] })
        assertEquals(listOf("user-1", "user-1"), events.map { it["userId"] })
        assertEquals(listOf(session, session), events.map { it["sessionId"] })
        // the page view made query 1 active, which the events after it carry as their segment
        assertEquals(listOf(emptyList(), listOf("1")), events.map { it["segments"] })
        assertEquals(listOf(1.0), events[1]["segmentIds"])
        assertEquals(1.0, (events[1]["properties"] as Map<*, *>)["segment_number"])
        await("published ids stored") { dao.loadEvents("user-1").blockingGet().takeIf { rows -> rows.size == 2 && rows.all { it.remoteId.startsWith("view-") } } }
        assertEquals("user-1" to setOf("1"), queryStates.get()!!.let { (user, states) -> user to states.activeKeys })
    }

    @Test
    fun aClientErrorMarksABatchInvalidAndANetworkErrorLeavesItForRetry() {
        start(publisher.publishEvents())
        server.fail("/api/events", 400)
        dao.addEvents(100, event("Refused", "u"))
        await("refused batch marked invalid") { dao.observePending().blockingGet().takeIf { it.isEmpty() && server.requests.size == 1 } }
        assertEquals(emptyList<Event2>(), dao.loadEvents("u").blockingGet())

        offline = true
        dao.addEvents(100, event("Offline", "u"))
        await("call while offline") { offlineCalls.takeIf { it == 1 } }
        Thread.sleep(300)
        assertEquals(listOf("Offline"), dao.observePending().blockingGet().map { it.name })
        offline = false
        dao.addEvents(100, event("Online", "u"))
        // the server got the refused batch, then the one left unsent with the new one
        await("both published") { posted().takeIf { it.size == 3 } }
        assertEquals(listOf("Refused", "Offline", "Online"), posted().map { it["name"] })
    }

    @Test
    fun aSegmentEnteredAndLeftGivesItsTwoEvents() {
        engine.loadScript(project)
        start(sessions.run(), segmentEvents.process(engine))
        segmentEvents.initialiseWithUser("user-1", QueryStates.empty())
        engine.updateUser("user-1", true, "", emptyMap(), LookalikeData(emptyList()), true)
        engine.updateData(mapOf("provider-a" to listOf("3001")), LookalikeData(emptyList()), "user-1" to emptySet())
        await("segment entry") { dao.observeAllEvents().blockingGet().takeIf { it.size == 1 } }
        engine.updateData(emptyMap(), LookalikeData(emptyList()), "user-1" to emptySet())

        val events = await("segment events") { dao.observeAllEvents().blockingGet().takeIf { it.size == 2 } }
        assertEquals(listOf("SegmentEntry", "SegmentExit"), events.map { it.name })
        assertEquals(listOf(5.0, 5.0), events.map { it.properties["segment_number"] })
        assertEquals(listOf(listOf("5"), emptyList()), events.map { it.segments })
        assertEquals("user-1" to emptySet<String>(), segmentEvents.segmentStateObservable().blockingFirst())
    }

    private val enricher = PropertyEnricher(
        GeoIspProvider(eventApi, System::currentTimeMillis),
        WatsonInformationRepository(retrofit(server.baseUrl).create(WatsonApi::class.java)),
        config, errorHandler, logger,
    )

    @Test
    fun enrichmentFillsThePlaceholdersFromTheServer() {
        val properties = EventProperties(mapOf(
            "country" to EventProperties.country(), "isp" to EventProperties.isp(), "plain" to 1,
            "page" to EventProperties(mapOf("language" to EventProperties.language(), "topics" to EventProperties.categoryLabels())),
        ))
        val enriched = enricher.enrich(properties, ClientInfo("https://example.com/a")).blockingGet()
        assertEquals("GB", enriched["country"])
        assertEquals("Loopback Broadband", enriched["isp"])
        assertEquals(1, enriched["plain"])
        assertEquals(mapOf("language" to "en", "topics" to listOf("/sports/football")), enriched["page"])
        assertEquals(ClientInfo("https://example.com/a"), enriched["client"])
    }

    @Test
    fun withoutAPageUrlOrWithItsSourceOffAPlaceholderIsLeftOutAndGeoIsAskedOnce() {
        val properties = EventProperties(mapOf("country" to EventProperties.country(), "language" to EventProperties.language()))
        assertEquals(setOf("country", "client"), enricher.enrich(properties, ClientInfo(null)).blockingGet().keys)
        assertEquals("GB", enricher.enrich(properties, ClientInfo(null)).blockingGet()["country"])
        assertEquals(1, server.requests.count { it.path == "/api/geo" })

        configuration = configuration.copy(geoIspTimeoutSeconds = -1)
        assertEquals(setOf("language", "client"), enricher.enrich(properties, ClientInfo("https://example.com/a")).blockingGet().keys)
    }

    @Test
    fun theSessionChangesAfterTheTimeoutAndForANewUserWhoseStoredEventsGo() {
        configuration = configuration.copy(sessionTimeoutInSeconds = 1)
        start(sessions.run(), UserIdMonitor(object : UserIdProvider {
            override fun observeUserId() = users
            override fun getUserId() = users.value!!
            override fun setUserId(id: String) = users.onNext(id)
        }, dao).monitor())
        dao.addEvents(100, event("Old", "user-2"))
        val first = sessions.sessionIdObservable().blockingFirst()
        val second = sessions.sessionIdObservable().filter { it != first }.timeout(5, TimeUnit.SECONDS).blockingFirst()
        assertEquals("user-1", second.userId)
        assertNotEquals(first.sessionId, second.sessionId)

        configuration = configuration.copy(sessionTimeoutInSeconds = 60)
        sessions.onActivity()
        users.onNext("user-2")
        val third = sessions.sessionIdObservable().filter { it.userId == "user-2" }.timeout(5, TimeUnit.SECONDS).blockingFirst()
        assertTrue(third.sessionId !in setOf(first.sessionId, second.sessionId))
        assertEquals(third.sessionId, sessionIds.get())
        await("stored events of the new user purged") { dao.size().takeIf { it == 0 } }
    }
}
