package example

import alias.AliasExpiryTask
import alias.AliasProviderListener
import alias.AliasPublisher
import alias.AliasReporter
import alias.UserIdStore
import androidx.room.Room
import app.android.R
import app.deviceid.DeviceIdProvider
import app.deviceid.Engine
import app.errors.PreferenceCache
import app.json.adapters.PairAdapterFactory
import app.errors.StorageKey
import app.errors.WelredorStorageProvider
import app.event.SessionIdProvider
import app.event.UserIdAndSessionId
import app.logging.AndroidLogger
import app.lookalike.LookalikeDataSource
import app.network.ConnectivityStatusProvider
import app.network.RetryErrorHandler
import app.config.ConfigProvider
import app.reporting.ErrorReporter
import app.state.StateSyncMetrics
import app.state.StateSynchroniser
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.welredor.android.common.model.RequestError
import com.welredor.android.common.moshi.CRDTStateAdapter
import com.welredor.android.common.moshi.DateAdapter
import com.welredor.android.common.moshi.QueryStateAdapter
import com.welredor.android.common.moshi.QueryStatesAdapter
import com.welredor.android.common.room.WelredorDb
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.event.api.model.ClientInfo
import com.welredor.android.identity.AliasProvider
import context.ClientContextProvider
import debug.DebugActionRecorder
import debug.Identification
import debug.ServerResponse
import functional.Present
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import kotlinx.coroutines.GlobalScope
import model.AliasEntity
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import thirdparty.ThirdPartyDataEventStore
import thirdparty.ThirdPartyDataFetcher
import thirdparty.ThirdPartyDataProcessor2
import thirdparty.ThirdPartyUsagePublisher
import thirdparty.ThirdPartyUsageRecorder
import java.util.Date

/**
 * What the states `welredor-identity`, `welredor-state` and `welredor-thirdparty` print: the analytics
 * SDK's identity, state sync, third-party data and lookalike jobs, run through its own classes on a
 * database and its store against the API server stand-in (the SDK that starts them is a later issue).
 */
object ExampleIdentity {
    // 1: a page view was tracked; 5: the user is in the third-party segment 3001, which activates "gam"
    private const val PROJECT = """{"queries": {"queries": {
            "1": {"c": "cw", "i": [0, {"r": "t"}, {"c": "ge", "i": [1]}]},
            "5": {"c": "itp", "i": ["3001", "gam", true, "5"]}},
        "literalsLookup": [], "eventsLookup": ["PageView"], "propertiesLookup": [],
        "eventSegments": {"PageView": ["1"], "!UpdateThirdPartyData": ["5"]}, "stateSyncReplays": []},
        "queries_metadata": {"1": "c1", "5": "c5"}}"""
    private val app get() = RuntimeEnvironment.getApplication()
    private val server get() = ExampleApiServer.server
    private val logger = AndroidLogger
    private val reporter = object : ErrorReporter {
        override fun report(message: String, throwable: Throwable?) = println("!! $message: $throwable")
    }
    private val moshi = Moshi.Builder().add(CRDTStateAdapter).add(QueryStateAdapter).add(QueryStatesAdapter).add(DateAdapter).add(PairAdapterFactory)
        .addLast(KotlinJsonAdapterFactory()).build()
    private val store = WelredorStorageProvider(PreferenceCache("example-workspace", app, moshi), moshi, reporter)
    private val db by lazy { Room.inMemoryDatabaseBuilder(app, WelredorDb::class.java).allowMainThreadQueries().build() }
    private val online = object : ConnectivityStatusProvider {
        override fun observe() = Observable.just(ConnectivityStatusProvider.ConnectionType.WIFI)
    }
    private val errorHandler = RetryErrorHandler(online, moshi.adapter(RequestError::class.java), logger, reporter)
    private val config = object : ConfigProvider {
        override val configuration = Observable.just(SdkConfiguration(allowedAliases = listOf("aaid", "email"), watchInterval = 0))
    }
    private val sessions = BehaviorSubject.createDefault(UserIdAndSessionId("user-1", "session-1"))
    private val sessionIds = object : SessionIdProvider {
        override fun sessionIdObservable() = sessions.hide()
        override fun onActivity() = Unit
        override fun run(): Completable = Completable.never()
    }
    private val recorder = object : DebugActionRecorder {
        override suspend fun record(identity: String, tag: String, priority: Int?, expiry: Date?, result: Identification.InsertionResult) = Unit

        override suspend fun recordAlias(tag: String, identity: String, priority: Int, response: ServerResponse) = Unit
    }
    private val running = CompositeDisposable()

    private inline fun <reified T> api(): T = Retrofit.Builder().baseUrl(server.let { app.getString(R.string.welredor_api_base_url) })
        .client(OkHttpClient()).addConverterFactory(MoshiConverterFactory.create(moshi))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build().create(T::class.java)

    private fun <T> await(value: () -> T?): T? {
        repeat(200) { value()?.let { return it }; Thread.sleep(50) }
        return null
    }

    private class Provider : AliasProvider("email") {
        fun set(alias: String) = setAlias(alias)
    }

    private val userIds by lazy { UserIdStore(StorageKey.UserIdKey.createValue(store), logger) { "user-1" } }

    /** A provider's alias is stored and published; the user id the server answers is adopted; an alias past its expiry goes. */
    fun identity(): String {
        server.identities["email" to "reader@example.com"] = "user-known"
        val storage = AliasReporter.create(db.aliasDao(), reporter, logger, recorder, GlobalScope, System::currentTimeMillis)
        Provider().apply { set("reader@example.com") }.register(AliasProviderListener(storage, reporter))
        storage.store(Present("ad-1"), "aaid", null, Date(System.currentTimeMillis() + 500))
        running.addAll(
            AliasPublisher(api(), db.aliasDao(), userIds, errorHandler, logger, recorder, GlobalScope).publishAliases().subscribe({}, {}),
            AliasExpiryTask(db.aliasDao(), logger, System::currentTimeMillis).run().subscribe({}, {}),
        )
        val userId = await { userIds.getUserId().takeIf { it == "user-known" } }
        val identified = server.posted("/api/identify").map { (it as Map<*, *>)["aliases"] }
        val left = await { db.aliasDao().aliases().blockingFirst().takeIf { it.size == 1 } }
        return "userId=$userId identified=${identified.first()} after expiry=${left?.map { it.tag }}"
    }

    /** The user's query states go to the server, and the offset it answers is stored with them. */
    fun state(): String {
        val engine = Engine(logger, System::currentTimeMillis).apply { loadScript(PROJECT) }
        val lastSent = StorageKey.LastSentStateKey.createValue(store)
        val metrics = object : StateSyncMetrics {
            override fun <T> trackTime(f: () -> T, metric: StateSyncMetrics.Metric) = f()
        }
        val synchroniser = StateSynchroniser(lastSent, StorageKey.ExternalQueryStatesKey.createValue(store),
            DeviceIdProvider(StorageKey.DeviceIdKey.createValue(store)) { "device-1" }, config, api(), errorHandler, metrics, System::currentTimeMillis)
        running.add(synchroniser.synchronise(engine, engine, engine).subscribe({}, {}))
        engine.updateUser("user-1", true, "", emptyMap(), LookalikeData(emptyList()), true)
        await { lastSent.get()?.takeIf { it.offset == 1L } }
        engine.trackEvents(listOf(Event("PageView", emptyMap(), DateAdapter.toDateString(Date()), "session-1", "user-1")))
        val stored = await { lastSent.get()?.takeIf { it.offset == 2L } }
        return "posts=${server.states["user-1"]?.size} stored offset=${stored?.offset} segments=${stored?.state?.activeKeys}"
    }

    /** An allowed alias's third-party data is stored as events and its use reported; lookalikes refresh on a new session. */
    fun thirdParty(): String {
        db.aliasDao().queryAliases(AliasEntity("phone", "555", null, null), AliasEntity("aaid", "ad-2", null, null))
        val engine = Engine(logger, System::currentTimeMillis).apply { loadScript(PROJECT) }
        val events = ThirdPartyDataEventStore(db.eventDao(), sessionIds, object : ClientContextProvider {
            override fun viewId() = "view-1"
            override fun client() = ClientInfo("https://example.com/article")
        }, config, reporter)
        val processor = ThirdPartyDataProcessor2(config, ThirdPartyDataFetcher(api(), StorageKey.ThirdPartyDataKey.createValue(store), errorHandler),
            events, db.aliasDao(), logger)
        val lookalikes = LookalikeDataSource("example-workspace", api(), sessionIds, StorageKey.LookalikeDataKey.createValue(store), errorHandler)
        running.addAll(
            events.process("user-1" to emptyList(), engine).subscribe({}, {}),
            processor.process().subscribe({}, {}),
            ThirdPartyUsageRecorder(db.tpdUsageDao(), 10, System::currentTimeMillis).record(engine).subscribe({}, {}),
            ThirdPartyUsagePublisher(api(), db.tpdUsageDao(), online, errorHandler, logger).publish().subscribe({}, {}),
            lookalikes.syncLookalikes().subscribe({}, {}),
        )
        val data = processor.thirdPartyDataObservable().blockingFirst()
        val stored = await { db.eventDao().observeAllEvents().blockingGet().takeIf { it.size == 2 } }
        engine.updateUser("user-1", true, "", data, LookalikeData(emptyList()), true)
        val usage = await { server.posted("/api/tpd/usage").firstOrNull() as Map<*, *>? }
        lookalikes.lookalikeData().blockingFirst()
        await { true.takeIf { sessions.hasObservers() } }
        sessions.onNext(UserIdAndSessionId("user-1", "session-2"))
        val fetches = await { server.requests.count { it.path.startsWith("/api/lookalikes/") }.takeIf { it == 2 } }
        return "asked=${server.posted("/api/tpd")} data=$data events=${stored?.map { it.properties["data_provider"] }} " +
            "usage=${usage?.get("data")} lookalikes=${lookalikes.lookalikeData().blockingFirst().lookalikes} fetches=$fetches"
    }
}
