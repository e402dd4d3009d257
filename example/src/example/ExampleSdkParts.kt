package example

import androidx.room.Room
import app.android.R
import app.classification.ClmProvider
import app.config.CachedConfigApi
import app.config.ConfigProviderImpl
import app.errors.DefaultUserAgentProvider
import app.errors.PreferenceCache
import app.errors.StorageKey
import app.errors.WelredorStorageProvider
import app.json.adapters.PairAdapterFactory
import app.json.commands.CommandParser
import app.logging.AndroidLogger
import app.memory.MemoryResourceManager
import app.memory.MemoryTrimObserver
import app.metrics2.ApiCallName
import app.metrics2.Metric
import app.metrics2.MetricPublisher
import app.metrics2.MetricUpdater
import app.metrics2.MetricsTracker
import app.network.ApiHeadersInterceptor
import app.network.ConnectivityStatusProvider
import app.network.RetryErrorHandler
import app.platform.Platform
import app.platform.PlatformProvider
import app.query.QueryResult
import app.query.QueryState
import app.query.QueryStates
import app.reporting.ErrorReporter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.welredor.android.classificationmodels.api.ClmSegmentationApi
import com.welredor.android.common.model.RequestError
import com.welredor.android.common.moshi.DateAdapter
import com.welredor.android.common.room.WelredorDb
import com.welredor.android.config.api.ConfigApi
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.internal.errorreporting.api.ErrorsApi
import com.welredor.android.metrics.SdkMetrics
import com.welredor.android.metrics.api.MetricApi
import errorreporting.ErrorPublisher
import errorreporting.ErrorReporterImpl
import errorreporting.ErrorSubmitter
import io.reactivex.Observable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import java.io.Closeable
import java.util.Date

/**
 * What the `welredor-classification`, `-metrics`, `-errors` and `-memory` states print: each part of the
 * analytics SDK run on the API server stand-in at the app's base URL setting, with the workspace's
 * configuration from it and a database of the SDK's own.
 */
object ExampleSdkParts {
    private val app = RuntimeEnvironment.getApplication()
    private val server get() = ExampleApiServer.server
    private val moshi = Moshi.Builder().add(DateAdapter).add(PairAdapterFactory).addLast(KotlinJsonAdapterFactory()).build()
    private val platform = PlatformProvider { Platform.Flutter }
    private val reporter = object : ErrorReporter {
        override fun report(message: String, throwable: Throwable?) = println("!! $message: $throwable")
    }
    private val storage by lazy { WelredorStorageProvider(PreferenceCache("example", app, moshi), moshi, reporter) }
    private val handler = RetryErrorHandler(
        object : ConnectivityStatusProvider {
            override fun observe() = Observable.just(ConnectivityStatusProvider.ConnectionType.WIFI)
        },
        moshi.adapter(RequestError::class.java), AndroidLogger, reporter,
    )
    private val db by lazy { Room.inMemoryDatabaseBuilder(app, WelredorDb::class.java).allowMainThreadQueries().build() }

    private fun retrofit(url: Int): Retrofit = server.let {
        Retrofit.Builder().baseUrl(app.getString(url)).client(OkHttpClient.Builder().addInterceptor(ApiHeadersInterceptor(DefaultUserAgentProvider(platform), platform, "example-key", app.packageName)).build())
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    private val api by lazy { retrofit(R.string.welredor_api_base_url) }
    private val config by lazy {
        val store = storage.createStore<SdkConfiguration>(SdkConfiguration::class.java)
        ConfigProviderImpl("example-workspace", CachedConfigApi(retrofit(R.string.welredor_cdn_base_url).create(ConfigApi::class.java), store), AndroidLogger, handler)
            .apply { syncConfiguration().blockingAwait() }
    }

    private fun cohorts(vararg ids: String): QueryStates {
        val active = QueryState("c", CommandParser.parse(Json.parseToJsonElement("""["p",1]""")), QueryResult(true), emptyMap())
        return QueryStates.create(ids.associateWith { active })
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun posts(path: String) = server.requests.filter { it.path == path }

    fun classification(): String = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        val provider = ClmProvider(Observable.just("example-user"), config, api.create(ClmSegmentationApi::class.java), Observable.just(cohorts("11", "12", "x")), scope)
        val cohorts = async { provider.classificationModelCohorts.take(2).toList().last() }
        val activations = provider.classificationModelActivations.take(2).toList().last()
        scope.cancel()
        "enabled=${config.configuration.blockingFirst().classificationModels.isEnabled} activations=$activations cohorts=${cohorts.await()} " +
            "requests=${posts("/api/classification/segments").map { it.body }}"
    }

    fun metrics(): String {
        var sdkMetrics = SdkMetrics.initial()
        // queries run in place, so the event count is known when tracking starts
        val db = Room.inMemoryDatabaseBuilder(app, WelredorDb::class.java).allowMainThreadQueries().setQueryExecutor { it.run() }.build()
        val chances = StorageKey.UserIdToMetricChanceKey.createValue(storage)
        val tracker = MetricsTracker(
            Observable.just(cohorts("11", "12")), config, Observable.just("example-user"), chances, db.eventDao(), db.metricDao(),
            { "example-client" }, reporter, MetricUpdater { f -> f(sdkMetrics)?.let { sdkMetrics = it } },
            { (1..100).random() }, { Date() },
        )
        // metrics are taken once the user's chance is drawn
        val tracking = tracker.track().subscribe()
        waitFor { chances.get() != null }
        Thread.sleep(50)
        tracker.trackMetric(Metric.initialisationTaskDurationSeconds(1200))
        tracker.trackApiCall(ApiCallName.TRACK_EVENT) { }
        tracker.flush()
        waitFor { db.metricDao().batchSize == 4 }
        val stored = db.metricDao().batchSize
        val publishing = MetricPublisher(api.create(MetricApi::class.java), db.metricDao(), handler, AndroidLogger, config, false, platform).publish().subscribe()
        waitFor { db.metricDao().batchSize == 0 }
        publishing.dispose()
        tracking.dispose()
        return "stored=$stored initialisationTaskDuration=${sdkMetrics.initialisationTaskDuration} state=${sdkMetrics.state::class.simpleName} " +
            "totalSegments=${sdkMetrics.totalSegments} requests=${posts("/api/metrics").map { "apiKey=${it.query["apiKey"]} ${it.body}" }}"
    }

    fun errors(): String = runBlocking {
        val recorder = ErrorSubmitter.create(db.errorDao(), config, System::currentTimeMillis)
        val reporter = ErrorReporterImpl(
            recorder, { "example-user" }, Observable.just("/* sdk 2.3.4 */"), platform, app.packageName, "1.0", "Example", "15",
            AndroidLogger, CoroutineScope(Dispatchers.Unconfined), Dispatchers.Unconfined, System::currentTimeMillis,
        )
        repeat(12) { reporter.report("error $it", IllegalStateException("example")) }
        val stored = db.errorDao().getAll().first().size
        val publishing = launch(Dispatchers.IO) { ErrorPublisher(db.errorDao(), api.create(ErrorsApi::class.java), handler, AndroidLogger).publish() }
        withTimeout(5000) { while (db.errorDao().getAll().first().isNotEmpty()) delay(20) }
        publishing.cancel()
        "quota=${config.configuration.blockingFirst().errorQuotaLimit} reported=12 stored=$stored " +
            "batches=${posts("/api/errors").map { (it.body as List<*>).size }} " +
            "first=${((posts("/api/errors")[0].body as List<*>)[0] as Map<*, *>).filterKeys { it != "stackTrace" }}"
    }

    fun memory(): String {
        val events = mutableListOf<String>()
        val manager = MemoryResourceManager(config) { events.add("started"); Closeable { events.add("closed") } }
        val observing = manager.observe().subscribe()
        val trims = MemoryTrimObserver(app, manager).trimMemoryEvents().subscribe()
        val levels = config.configuration.blockingFirst().trimMemoryLevels
        listOf(20, 80).forEach { events.add("trim $it"); app.onTrimMemory(it) }
        events.add("background")
        manager.onEnterBackground()
        trims.dispose()
        observing.dispose()
        return "trimLevels=$levels autoStart=${config.configuration.blockingFirst().autoStart} events=$events"
    }
}
