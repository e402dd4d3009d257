/*
 * Builds the SDK's parts in its constructor, in declaration order, from the handed-over Retrofit
 * clients, database, storage and providers, and exposes a few of them through small fun
 * interfaces. Parts share state through the storage-backed values created from StorageKey, the
 * Room DAOs, and queryStatesSubject. That subject is handed to the state engine and read by the
 * metrics tracker and the classification provider. initialise merges every part's Completable into
 * one, and startWork subscribes to it; the memory manager is given startWork, so disposing that
 * subscription stops all parts and clears pending event tracking.
 */
package sdk.core

import ads.progress.AdEventTracker
import ads.progress.EventType
import alias.AliasExpiryTask
import alias.AliasProviderListener
import alias.AliasPublisher
import alias.AliasStorage
import alias.UserIdStore
import android.content.Context
import app.classification.ActivationsSource
import app.classification.ClassificationDataSource
import app.classification.ClmProvider
import app.classification.NoOpClmProvider
import app.config.ConfigProviderImpl
import app.deviceid.DeviceIdProvider
import app.deviceid.Engine
import app.deviceid.QueryStateEngine
import app.deviceid.ScriptRepository
import app.errors.MutableValue
import app.errors.StorageKey
import app.errors.StringStore
import app.errors.UserAgentProvider
import app.errors.WelredorStorageProvider
import app.event.EventAggregator
import app.event.EventMetrics
import app.event.EventPublisher
import app.event.EventProcessor
import app.event.GeoIspProvider
import app.event.PropertyEnricher
import app.event.SegmentEventProcessor
import app.event.SessionManager
import app.event.UserIdMonitor
import app.event.WatsonInformationRepository
import app.logging.Logger
import app.lookalike.LookalikeDataSource
import app.memory.MemoryResourceManager
import app.memory.MemoryTrimObserver
import app.metrics2.Metric
import app.metrics2.MetricPublisher
import app.metrics2.MetricUpdater
import app.metrics2.MetricsTracker
import app.network.ConnectivityStatusProvider
import app.network.NetworkErrorHandler
import app.platform.PlatformProvider
import app.query.QueryStates
import app.reporting.ErrorReporter
import app.state.LegacyStateSyncer
import app.state.StateSyncMetrics
import app.state.StateSynchroniser
import client.ClientInfoProvider
import client.ClientInfoProviderImpl
import com.squareup.moshi.Moshi
import com.welredor.android.EventProperties
import com.welredor.android.common.room.WelredorDb
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.api.WatsonApi
import com.welredor.android.event.api.model.ClientInfo
import com.welredor.android.classificationmodels.api.ClmSegmentationApi
import com.welredor.android.identify.api.IdentifyApi
import com.welredor.android.identity.AliasProvider
import com.welredor.android.internal.errorreporting.api.ErrorsApi
import com.welredor.android.lookalike.api.LookalikeDataApi
import com.welredor.android.metrics.api.MetricApi
import com.welredor.android.script.api.ScriptApi
import com.welredor.android.state.api.QueryStateApi
import com.welredor.android.thirdparty.api.ThirdPartyDataApi
import context.ClientContextProvider
import debug.StatusTracker
import errorreporting.ErrorPublisher
import errorreporting.ErrorReporterImpl
import errorreporting.ErrorSubmitter
import functional.Maybe
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.rx2.rxCompletable
import model.EventEntity
import overlay.OverlayEventRecorder
import retrofit2.Retrofit
import thirdparty.ThirdPartyDataEventProcessor
import thirdparty.ThirdPartyDataEventStore
import thirdparty.ThirdPartyDataFetcher
import thirdparty.ThirdPartyDataProcessorImpl
import thirdparty.ThirdPartyUsagePublisher
import thirdparty.ThirdPartyUsageRecorder
import java.io.Closeable
import java.util.Date
import java.util.UUID
import kotlin.random.Random

/**
 * Every part of the running SDK, made from what the SDK hands over: storage, identity, sessions,
 * the event pipeline and its engine, state sync, third-party data and lookalikes, metrics, error
 * reporting and classification models. [initialise] runs them all; [appStateTracking] does so while
 * the app is in the foreground, through the memory manager, which pauses them on memory pressure.
 */
class SdkComponents internal constructor(
    private val workspaceId: String,
    context: Context,
    apiRetrofit: Retrofit,
    cachedApiRetrofit: Retrofit,
    cdnRetrofit: Retrofit,
    cdnRetrofitBuilder: Retrofit.Builder,
    moshi: Moshi,
    private val configProvider: ConfigProviderImpl,
    userAgentProvider: UserAgentProvider,
    platformInfoProvider: PlatformProvider,
    networkConnectivityProvider: ConnectivityStatusProvider,
    repository: StringStore,
    database: WelredorDb,
    metricUpdater: MetricUpdater,
    aliasProviders: List<AliasProvider>,
    private val logger: Logger,
    errorReporter: ErrorReporter?,
    networkErrorHandler: NetworkErrorHandler,
    clientInfoProvider: ClientInfoProvider,
    internal val clientContextRecorder: ClientInfoProviderImpl,
    debugMode: Boolean,
    eventsBatchSize: Int,
    overlayEventRecorder: OverlayEventRecorder,
    private val scope: CoroutineScope,
) : SdkDependencies {
    /**
     * These single-method interfaces give other SDK code one capability each, implemented below as
     * lambdas over private parts.
     */
    internal fun interface Activations { fun activations(): Flow<Map<String, List<String>>> }

    internal fun interface Cohorts { fun cohorts(): Flow<List<String>> }

    internal fun interface QuerySegments { fun querySegmentsObservable(): Observable<List<String>> }

    internal fun interface AliasSink { fun add(identity: Maybe<String>, tag: String, userPriority: Int?, expiration: Date?) }

    internal fun interface UserIdSource { fun userId(): String? }

    private val statusTracker = StatusTracker()
    /**
     * In property initializers a bare errorReporter is the constructor parameter, which may be
     * null, so storage and metricTracker get a NoReporter that only logs. Later parts use
     * this.errorReporter to get the resolved reporter.
     */
    private val storage = WelredorStorageProvider(repository, moshi, errorReporter ?: NoReporter(logger))
    private val eventDao = database.eventDao()

    /**
     * User ids come from the stored value, with a random UUID string passed as the generator for a
     * new one.
     */
    internal val userIds = UserIdStore(StorageKey.UserIdKey.createValue(storage), logger) { UUID.randomUUID().toString() }
    /**
     * Sessions are kept in the stored last-activity timestamp and session id, with random UUIDs
     * for new session ids and wall-clock milliseconds as the clock.
     */
    internal val sessionIdProvider = SessionManager(
        StorageKey.LastActivityTimestampKey.createValue(storage), StorageKey.SessionIdKey.createValue(storage), userIds,
        configProvider, logger, { UUID.randomUUID().toString() }, System::currentTimeMillis,
    )
    /**
     * The same object as clientContextRecorder, seen through its ClientContextProvider interface.
     */
    internal val viewIdProvider: ClientContextProvider = clientContextRecorder
    /**
     * Holds the latest user and query-states pair and replays it to each new subscriber;
     * queryStates() and metricTracker read only the states.
     */
    private val queryStatesSubject = BehaviorSubject.create<Pair<String, QueryStates>>()

    /**
     * The stored value is cast unchecked to a nullable String value.
     */
    @Suppress("UNCHECKED_CAST")
    private val scripts = ScriptRepository(workspaceId, StorageKey.StateSyncScriptKey.createValue(storage) as MutableValue<String?>, configProvider, networkErrorHandler) {
        // Fetches a script from the CDN by its argument and reads the response body as a string.
        cdnRetrofit.create(ScriptApi::class.java).getScript(it).map { body -> body.string() }
    }

    /**
     * The chance function draws 1 to 100 inclusive, since nextInt excludes its upper bound, 101.
     */
    internal val metricTracker = MetricsTracker(
        queryStatesSubject.map { it.second }, configProvider, userIds.observeUserId(),
        StorageKey.UserIdToMetricChanceKey.createValue(storage), eventDao, database.metricDao(), { workspaceId },
        errorReporter ?: NoReporter(logger), metricUpdater, { Random.nextInt(1, 101) }, ::Date,
    )
    /**
     * A given reporter is used as is. Otherwise one is built on an ErrorSubmitter over the error
     * DAO, with the current user id, script, package name, app version (empty when unknown),
     * device maker and OS release.
     */
    internal val errorReporter: ErrorReporter = errorReporter ?: ErrorReporterImpl(
        ErrorSubmitter.create(database.errorDao(), configProvider, System::currentTimeMillis), userIds::getUserId,
        scripts.script(), platformInfoProvider, context.packageName, appVersion(context), android.os.Build.MANUFACTURER,
        android.os.Build.VERSION.RELEASE, logger, scope, currentTimeFunc = System::currentTimeMillis,
    )

    /**
     * Routes event metrics to metricTracker: query time is timed, counts become counter metrics,
     * script updates run untimed, and both updateStats and flush flush the tracker.
     */
    private val eventMetrics = object : EventMetrics {
        override fun <T> trackEvents(f: () -> T) = metricTracker.trackTime(f) { Metric.eventsQueryLanguageSeconds(it) }
        override fun <T> trackScriptUpdate(f: () -> T) = f()
        override fun eventsPublished(count: Int) = metricTracker.trackMetric(Metric.eventsBatchSizeTotal(count))
        override fun eventsPublishFailed(count: Int) = metricTracker.trackMetric(Metric.eventsBatchNoResponseTotal(count))
        override fun onlineStatus(online: Boolean) = metricTracker.trackMetric(Metric.initialisationTotal(online))
        override fun stateSize(size: Int) = metricTracker.trackMetric(Metric.queryStatesByteTotal(size))
        override fun updateStats() = metricTracker.flush()
        override fun flush() = metricTracker.flush()
    }

    private val stateSyncMetrics = object : StateSyncMetrics {
        // Each StateSyncMetrics kind picks its own timing metric; the when has no else, so a new
        // kind must be mapped here.
        override fun <T> trackTime(f: () -> T, metric: StateSyncMetrics.Metric) = metricTracker.trackTime(f) {
            when (metric) {
                StateSyncMetrics.Metric.CalculateDelta -> Metric.calculateDeltaQueryLanguageSeconds(it)
                StateSyncMetrics.Metric.UpdateExternal -> Metric.externalStateQueryLanguageSeconds(it)
            }
        }
    }

    private val eventApi = apiRetrofit.create(EventApi::class.java)
    private val enricher = PropertyEnricher(
        GeoIspProvider(eventApi, System::currentTimeMillis), WatsonInformationRepository(cachedApiRetrofit.create(WatsonApi::class.java)),
        configProvider, networkErrorHandler, logger,
    )
    /**
     * Collects events from eventDao; its events stream feeds the EventProcessor inside the state
     * engine.
     */
    private val aggregator = EventAggregator(eventDao, statusTracker, scope)
    private val engine = Engine(logger, System::currentTimeMillis)
    private val segmentEventProcessor = SegmentEventProcessor(eventDao, sessionIdProvider, clientContextRecorder, configProvider, logger)
    private val deviceIds = DeviceIdProvider(StorageKey.DeviceIdKey.createValue(storage)) { UUID.randomUUID().toString() }
    private val aliasDao = database.aliasDao()
    /**
     * The alias store and the publisher both work on the same aliasDao, and the publisher's
     * publishAliases stream is run by the state engine.
     */
    private val aliasStorage = AliasStorage(aliasDao, this.errorReporter, logger, statusTracker, scope, System::currentTimeMillis)
    private val aliasPublisher = AliasPublisher(apiRetrofit.create(IdentifyApi::class.java), aliasDao, userIds, networkErrorHandler, logger, statusTracker, scope)

    /** Takes the aliases that the app's alias providers give. */
    internal val aliasProviderListener: AliasProvider.Listener = AliasProviderListener(aliasStorage, this.errorReporter)

    private val thirdPartyApi = apiRetrofit.create(ThirdPartyDataApi::class.java)
    /**
     * One event store is shared by the third-party data processor and the third-party event
     * processor.
     */
    private val thirdPartyEvents = ThirdPartyDataEventStore(eventDao, sessionIdProvider, clientContextRecorder, configProvider, this.errorReporter)
    private val thirdPartyData = ThirdPartyDataProcessorImpl(
        configProvider, ThirdPartyDataFetcher(thirdPartyApi, StorageKey.ThirdPartyDataKey.createValue(storage), networkErrorHandler),
        thirdPartyEvents, aliasDao, logger,
    )
    /**
     * Supplies the current user with the sorted active keys of that user's stored query states, so
     * the order does not depend on storage.
     */
    private val thirdPartyDataEvents = ThirdPartyDataEventProcessor(thirdPartyEvents, engine) {
        userIds.getUserId().let { user -> user to storedStates(user).activeKeys.sorted() }
    }
    private val lookalikes = LookalikeDataSource(
        workspaceId, apiRetrofit.create(LookalikeDataApi::class.java), sessionIdProvider, StorageKey.LookalikeDataKey.createValue(storage), networkErrorHandler,
    )
    private val stateApi = apiRetrofit.create(QueryStateApi::class.java)
    /**
     * The state engine runs on a single-thread scheduler. It receives the event processor, segment
     * processor, lookalikes, third-party parts and alias publishing, and is handed
     * queryStatesSubject.
     */
    private val stateEngine = QueryStateEngine(
        queryStatesSubject, sessionIdProvider, scripts, configProvider,
        StateSynchroniser(
            StorageKey.LastSentStateKey.createValue(storage), StorageKey.ExternalQueryStatesKey.createValue(storage), deviceIds,
            configProvider, stateApi, networkErrorHandler, stateSyncMetrics, System::currentTimeMillis,
        ),
        LegacyStateSyncer(StorageKey.MigratedLegacyQueryStatesKey.createValue(storage), deviceIds, stateApi, networkErrorHandler),
        EventProcessor(sessionIdProvider, eventMetrics, aggregator.events, eventDao, logger),
        segmentEventProcessor, lookalikes, thirdPartyData, thirdPartyDataEvents, eventDao, aliasPublisher.publishAliases(),
        StorageKey.InternalQueryStatesKey.createValue(storage), StorageKey.ExternalQueryStatesKey.createValue(storage),
        networkConnectivityProvider, eventMetrics, logger, Schedulers.single(), engine,
    )
    private val eventPublisher = EventPublisher(eventApi, eventDao, networkErrorHandler, eventMetrics, logger, configProvider, statusTracker, scope)
    private val usages = ThirdPartyUsagePublisher(thirdPartyApi, database.tpdUsageDao(), networkConnectivityProvider, networkErrorHandler, logger)
    /**
     * Takes eventsBatchSize and the clock, along with the usage DAO that the usage publisher also
     * reads.
     */
    private val usageRecorder = ThirdPartyUsageRecorder(database.tpdUsageDao(), eventsBatchSize, System::currentTimeMillis)
    private val metricPublisher = MetricPublisher(
        apiRetrofit.create(MetricApi::class.java), database.metricDao(), networkErrorHandler, logger, configProvider, debugMode, platformInfoProvider,
    )
    private val errorPublisher = ErrorPublisher(database.errorDao(), apiRetrofit.create(ErrorsApi::class.java), networkErrorHandler, logger)
    /**
     * Chosen once at construction: blockingFirst blocks until the configuration emits, and a later
     * change to classificationModels.isEnabled does not swap the provider. The one provider object
     * serves as both the activations and the cohorts source.
     */
    private val classification: Pair<ActivationsSource, ClassificationDataSource> =
        if (configProvider.configuration.blockingFirst().classificationModels.isEnabled) {
            ClmProvider(userIds.observeUserId(), configProvider, apiRetrofit.create(ClmSegmentationApi::class.java), queryStates(), scope).let { it to it }
        } else {
            NoOpClmProvider().let { it to it }
        }

    /**
     * Turns each activations value into a map with one entry for each of its two activation lists.
     */
    internal val activationsProvider = Activations {
        classification.first.classificationModelActivations.map { mapOf("dfp" to it.gamActivations, "xandr" to it.xandrActivations) }
    }
    internal val cohortSource = Cohorts { classification.second.classificationModelCohorts }
    /**
     * Emits the segment list from each of the engine's segment pairs, dropping the pair's first
     * element.
     */
    internal val queryManager = QuerySegments { engine.segments.map { it.second } }

    /**
     * Storage-backed caches returned by the overrides below: numericCohorts gives the segments
     * cache and numericActivations the reactions cache.
     */
    internal val currentSegmentsRepository = StorageKey.CachedSegmentsKey.createValue(storage)
    internal val currentReactionsRepository = StorageKey.CachedReactionsKey.createValue(storage)
    internal val currentCohortsRepository = StorageKey.CachedCohortsKey.createValue(storage)
    internal val currentActivationsRepository = StorageKey.CachedActivationsKey.createValue(storage)

    /** What the hosts track events with: the event, enriched, goes into the store for the pipeline. */
    internal val eventTracker: AdEventTracker = object : AdEventTracker {
        // Records session activity, then enriches the properties on the io scheduler and stores
        // the event. The event's time is taken when enrichment emits, not when track is called.
        override fun track(eventName: String, properties: EventProperties?, clientInfo: ClientInfo, source: String?, eventType: EventType) {
            // A page's events are in its own view; the others in the view of the page shown now.
            val viewId = if (eventType == EventType.Page) source else clientContextRecorder.viewId()
            sessionIdProvider.onActivity()
            // The event is stored with no user id and no session id, which leaves it for the
            // pipeline to process, and addEvents is given the configured cache size limit. A
            // failure is reported with the event name. The subscription joins tracking, so it is
            // cut when the running work is disposed.
            tracking.add(
                enricher.enrich(properties, clientInfo)
                    .map { EventEntity(userId = null, name = eventName, time = Date(), sessionId = null, visitId = viewId, segments = emptyList(), properties = it) }
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        { event -> eventDao.addEvents(configProvider.configuration.blockingFirst().eventsCacheSizeLimit, event) },
                        { this@SdkComponents.errorReporter.report("Error tracking $eventName", it) },
                    ),
            )
        }
    }

    /** Where the identities that the app sets go. */
    internal val aliasSink = AliasSink { identity, tag, userPriority, expiration -> aliasStorage.store(identity, tag, userPriority, expiration) }

    internal val userIdSource = UserIdSource { userIds.getUserId() }

    /**
     * Declared after eventTracker, so track must not run before construction finishes; clear
     * disposes its members and keeps the container usable.
     */
    private val tracking = CompositeDisposable()

    /** Starts the parts' work; the SDK sets it to start and stop them as its own state. */
    internal var startWork: () -> Closeable = {
        val running = initialise().subscribe({}, { this.errorReporter.report("Error running welredor", it) })
        Closeable { running.dispose() }
    }

    /**
     * Is given a lambda that reads startWork when invoked, so replacing startWork affects later
     * starts.
     */
    private val memory = MemoryResourceManager(configProvider) { startWork() }

    /** The parts' work while the app is in the foreground, paused on memory pressure. */
    internal val appStateTracking: Completable = Completable.mergeArray(
        memory.observe(),
        MemoryTrimObserver(context.applicationContext as android.app.Application, memory).trimMemoryEvents(),
    )

    /** The query states stored for [user], or none. */
    private fun storedStates(user: String) =
        StorageKey.InternalQueryStatesKey.createValue(storage).get()?.takeIf { it.first == user }?.second ?: QueryStates.empty()

    /**
     * Drops the user from each pair in the subject.
     */
    internal fun queryStates(): Observable<QueryStates> = queryStatesSubject.map { it.second }

    override fun metricsTracker() = metricTracker

    override fun activations(): MutableValue<Map<String, List<String>>> = currentActivationsRepository

    override fun cohorts(): MutableValue<List<String>> = currentCohortsRepository

    override fun numericActivations(): MutableValue<Map<String, List<Int>>> = currentReactionsRepository

    override fun numericCohorts(): MutableValue<List<Int>> = currentSegmentsRepository

    /**
     * Deferred, so the user is read and the segment processor initialised anew on each
     * subscription, not at construction.
     */
    override fun initialise(): Completable = Completable.defer {
        // The engine starts from the user's stored segments before the state engine runs.
        val user = userIds.getUserId()
        // Runs before the merge so segmentEventProcessor.process starts from the user's stored
        // query states, or empty ones when the stored states belong to another user.
        segmentEventProcessor.initialiseWithUser(user, storedStates(user))
        // Every part runs at once. An error in one is delivered only after the others end, and
        // disposing stops them all and clears pending tracking.
        Completable.mergeArrayDelayError(
            sessionIdProvider.run(),
            UserIdMonitor(userIds, eventDao).monitor(),
            scripts.run(),
            stateEngine.run(),
            segmentEventProcessor.process(engine),
            eventPublisher.publishEvents(),
            AliasExpiryTask(aliasDao, logger, System::currentTimeMillis).run(),
            thirdPartyData.process(),
            usages.publish(),
            usageRecorder.record(engine),
            lookalikes.syncLookalikes(),
            metricTracker.track(),
            metricPublisher.publish(),
            rxCompletable { errorPublisher.publish() },
        ).doOnDispose { tracking.clear() }
    }

    /**
     * Logs the message and throwable at error level instead of reporting them.
     */
    private class NoReporter(private val logger: Logger) : ErrorReporter {
        override fun report(message: String, throwable: Throwable?) = logger.error(throwable) { message }
    }

    private companion object {
        /**
         * Any failure looking up the package, or a null versionName, gives an empty string.
         */
        fun appVersion(context: Context) =
            runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: ""
    }
}
