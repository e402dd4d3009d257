/*
 * Builds and owns the SDK runtime: it wires HTTP clients, configuration, metrics and the page,
 * video and ad tracker hosts, then runs a reactive loop that creates or drops per-configuration
 * SdkComponents. Construction starts initialize() on an IO thread. There the configuration is
 * synced and, each time its enabled flag flips, components are either built and published to
 * componentsHolder, sdkComponents and dependencies, or null is published and alias providers are
 * detached. The tracker hosts, state store and metric tracker reach the current components through
 * those shared references, so calls made before the loop enables the SDK see no session. close()
 * ends active trackers, cancels the coroutine scope and disposes the loop.
 */
package sdk.core

import alias.AliasPublisher

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log

import api.EventTracker
import ads.progress.PageTracker
import api.SdkApi
import api.TriggersProvider
import api.VideoTracker
import api.applyPlatformSettings

import arrow.core.None
import arrow.core.Option
import arrow.core.Some
import arrow.core.getOrElse
import arrow.core.some

import context.ClientContextProvider
import client.ClientInfoProvider
import client.ClientInfoProviderImpl
import client.PlatformInfoProvider

import com.welredor.android.AdTracker
import com.welredor.android.Alias
import com.welredor.android.EventProperties
import com.welredor.android.common.model.RequestError
import com.welredor.android.common.room.WelredorDb
import com.welredor.android.config.api.ConfigApi
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.identity.AliasProvider
import com.welredor.android.metrics.SdkMetrics
import com.squareup.moshi.Moshi
import com.uber.rxdogtag.RxDogTag

import app.config.ConfigProvider
import app.config.ConfigProviderImpl
import app.config.CachedConfigApi as ConfigRepository
import app.config.isSupported as isSdkEnabled

import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.SocketException
import java.util.Date

import jitter.JitterCalculator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.asCompletable
import kotlinx.coroutines.rx2.asFlow
import kotlinx.coroutines.withContext

import lifecycle.ActivityLifecycleMonitor
import lifecycle.AppLifecycle
import lifecycle.AppLifecycleTracker

import app.reporting.ErrorReporter
import app.logging.Logger

import app.metrics2.ApiCallName as ApiFunction
import app.metrics2.MetricRequestSizeInterceptor as MetricInterceptor
import app.metrics2.MetricTracker
import app.metrics2.MetricUpdater

import app.network.CacheControlInterceptor
import app.network.ApiHeadersInterceptor as HeaderInterceptor
import app.network.JitterCheckInterceptor as JitterInterceptor
import app.network.ConnectivityMonitor as NetworkConnectivityProviderImpl
import app.network.RetryErrorHandler as NetworkErrorHandler

import okhttp3.Cache
import okhttp3.OkHttpClient

import options.SdkOptions

import overlay.NoOpOverlayEventRecorder
import overlay.OverlayEvent
import overlay.OverlayEventBroadcaster
import overlay.OverlayEventRecorder
import overlay.OverlayEventRecorderImpl
import overlay.OverlayEventSource

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

import app.errors.StringStore as Repository
import app.errors.MutableValue as RepositoryAdapter
import app.errors.PreferenceCache as RepositoryImpl
import app.errors.DefaultUserAgentProvider as UserAgentProvider

import targeting.TargetingTracker

import app.errors.MutableValue
import app.event.UserIdAndSessionId
import app.logging.AndroidLogger
import app.metrics2.ApiCallName
import app.metrics2.Metric
import app.metrics2.MetricsTracker
import app.network.NoCacheInterceptor
import com.welredor.android.metrics.SdkState
import debug.StatusTracker
import okhttp3.OkHttpClient as HttpClient
import io.reactivex.Observable
import kotlinx.coroutines.flow.Flow
import functional.Absent
import functional.Maybe
import functional.Present

import app.store.UserStore
import functional.getOrElse
import functional.maybeOf
import sdk.core.AdTrackingHost as AdTrackerSupport
import sdk.core.DeferredSession as ComponentsHolder
import sdk.core.EventTrackerHost as TrackedClientContextSupport
import sdk.core.IdentityHost as IdentitySupport
import sdk.core.SessionHolder as ComponentsSource
import sdk.core.StateStore as CurrentStateSupport
import sdk.core.TrackingHost as EventTrackerSupport
import sdk.core.UrlEventTrackerHost as ClientContextSupport
import sdk.core.VideoTrackingHost as VideoTrackerSupport
import sdk.core.WelredorTracker as PageTrackerSupport

/**
 * A wrapper class for core Welredor logic.
 */
open class Sdk(
    private val context: Context,
    private val workspaceId: String,
    private val apiKey: String,
    private val aliasProviders: List<AliasProvider>,
    private val baseUrl: String,
    private val cdnBaseUrl: String,
    options: SdkOptions?,
    private val networkRetryInterval: Long,
    private val debugMode: Boolean,
    private val jitterDistributor: (Long) -> Long,
    private val overlayEventCollector: FlowCollector<List<OverlayEvent>>?
) : SdkApi, Closeable {

    companion object

    /**
     * Each entry selects which interceptors createRetrofitBuilder adds and which base URL it uses.
     * CDN gets the shared cache with forced cache headers and cdnBaseUrl, and has no jitter or
     * metrics. API gets jitter and metric interceptors and baseUrl, with no cache. CACHED_API is
     * API plus the shared cache.
     */
    private enum class EndpointType(
        val isApi: Boolean,
        val useCache: Boolean,
        val forceCache: Boolean,
        val trackMetrics: Boolean
    ) {
        CDN(false, true, true, false),
        API(true, false, false, true),
        CACHED_API(true, true, false, true);
    }

    /**
     * Both are assigned only in createComponents. Reading them before components were ever built,
     * as clearPersistentData does, throws UninitializedPropertyAccessException.
     */
    private lateinit var database: WelredorDb
    private lateinit var repository: Repository

    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the others. close()
     * cancels the whole scope, which stops the listeners and the overlay collection launched here.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Latest metrics snapshot; it is replaced only through metricUpdater and read by
     * currentMetrics().
     */
    private var metrics: SdkMetrics = SdkMetrics.initial()

    /**
     * Applies func to the current snapshot. A null result leaves the snapshot unchanged, so an
     * updater can decline to change anything.
     */
    private val metricUpdater = object : MetricUpdater {
        override fun updateMetrics(func: (SdkMetrics) -> SdkMetrics?) {
            func(currentMetrics())?.let { metrics = it }
        }
    }

    /**
     * Holds the initialisation and main-loop subscriptions. close() disposes it, after which
     * initialize()'s check fails.
     */
    private val disposables = CompositeDisposable()

    private val userStore = UserStore()

    private val userAgentProvider by lazy { UserAgentProvider(platformInfoProvider) }

    private val platformInfoProvider by lazy { PlatformInfoProvider(context) }

    /**
     * The same instance is passed to SdkComponents twice and to the targeting tracker and tracker
     * hosts.
     */
    private val clientInfoProvider by lazy { ClientInfoProviderImpl(userAgentProvider, platformInfoProvider) }

    /**
     * Lazy, so eventTrackerSupport, declared further down, is only read on the first
     * trackTargeting call, by which time every property has been set.
     */
    private val targetingTracker by lazy {
        TargetingTracker(eventTrackerSupport.eventSender(), clientInfoProvider, errorReporter)
    }

    /**
     * Becomes Some when the main loop builds components; sessionId(), viewId() and the state
     * adapters read it on each call.
     */
    private var sdkComponents: Option<SdkComponents> = None

    // Expected RxJava errors are reported and ignored; anything else goes to the thread's uncaught exception handler
    private val rxErrorHandler = Consumer<Throwable> { error ->
        val prefix = when (error) {
            is UndeliverableException -> "UndeliverableException. Ignoring: "
            is IOException, is SocketException -> "Network exception. Ignoring: "
            is InterruptedException -> "InterruptedException. Ignoring: "
            else -> {
                // Errors outside the expected kinds are handed to the current thread's handler, if
                // it has one, and are not logged here.
                val thread = Thread.currentThread()
                thread.uncaughtExceptionHandler?.uncaughtException(thread, error)
                return@Consumer
            }
        }
        // Expected errors are logged with a prefix; for example an IOException with message
        // "timeout" is reported as "Network exception. Ignoring: timeout".
        errorReporter.report("$prefix${error.message}", error)
    }

    // Forwards to the tracker of the current dependencies, or runs the work untracked while there are none
    internal val metricTracker: MetricTracker by lazy {
        // Reads dependencies on every call, so tracking follows whichever components are current
        // at the time.
        fun currentTracker(): Maybe<MetricsTracker> = dependencies.map { it.metricsTracker() }

        object : MetricTracker {
            override fun trackMetric(metric: Metric) {
                when (val tracker = currentTracker()) {
                    is Absent -> Unit
                    is Present -> tracker.value.trackMetric(metric)
                }
            }

            override fun flush() {
                when (val tracker = currentTracker()) {
                    is Absent -> Unit
                    is Present -> tracker.value.flush()
                }
            }

            /**
             * With no tracker, func still runs and its result is returned, just without timing;
             * trackApiCall below behaves the same way.
             */
            override fun <T> trackTime(func: () -> T, create: (Long) -> Metric): T =
                when (val tracker = currentTracker()) {
                    is Absent -> func()
                    is Present -> tracker.value.trackTime(func, create)
                }

            override fun <T> trackApiCall(name: ApiCallName, func: () -> T): T =
                when (val tracker = currentTracker()) {
                    is Absent -> func()
                    is Present -> tracker.value.trackApiCall(name, func)
                }
        }
    }

    /**
     * Starts at WARN; setDeveloperMode switches between INFO and WARN.
     */
    private val logger by lazy { AndroidLogger.apply { setMinLevel(Log.WARN) } }

    internal val moshi: Moshi by lazy { createMoshi() }

    /**
     * Reports only go to the logger at error level.
     */
    private val errorReporter by lazy {
        object : ErrorReporter {
            override fun report(message: String, throwable: Throwable?) {
                logger.error(throwable) { message }
            }
        }
    }

    private val jitterCalculator by lazy {
        // Combines the configuration, the computation scheduler, the caller's jitterDistributor
        // and the wall clock to derive a delay.
        JitterCalculator(
            configProvider,
            Schedulers.computation(),
            errorReporter,
            jitterDistributor,
            System::currentTimeMillis
        )
    }

    /**
     * Computed once on first use and shared by the connectivity monitor and every API client's
     * jitter interceptor, so all of them apply the same delay.
     */
    private val jitterTime: Lazy<Long> = lazy { jitterCalculator.calculateJitterTime() }

    /**
     * The HTTP cache holds 1048576 bytes (1 MiB) under cacheDir/welredor. The CDN and CACHED_API
     * clients share it.
     */
    private val cache by lazy { Cache(File(context.cacheDir, "welredor"), 1048576L) }

    /**
     * A single CDN Retrofit serves the configuration API and is also handed to each SdkComponents.
     */
    private val cdnRetrofit: Retrofit by lazy {
        EndpointType.CDN.createRetrofitBuilder()
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }

    private val networkConnectivityProvider by lazy {
        NetworkConnectivityProviderImpl(context, errorReporter, scope, jitterTime, System::currentTimeMillis)
    }

    private val networkErrorHandler by lazy {
        // The adapter parses RequestError bodies from failed responses; the constructor's
        // networkRetryInterval sets the retry spacing.
        val errorAdapter = moshi.adapter(RequestError::class.java)
        NetworkErrorHandler(networkConnectivityProvider, errorAdapter, logger, errorReporter, networkRetryInterval)
    }

    private val configProvider by lazy {
        // Configuration flows from the CDN ConfigApi through a repository backed by a local store
        // into a provider keyed by workspaceId. Network failures go through networkErrorHandler.
        val configCache = createConfigStore(context, moshi, errorReporter)
        val api: ConfigApi = cdnRetrofit.create(ConfigApi::class.java)
        val configRepository = ConfigRepository(api, configCache)
        ConfigProviderImpl(workspaceId, configRepository, logger, networkErrorHandler)
    }

    private val overlayEventRecorderImpl by lazy {
        OverlayEventRecorderImpl(isOverlayBuild(), System::currentTimeMillis)
    }

    private val noOpOverlayEventRecorder by lazy { NoOpOverlayEventRecorder() }

    /**
     * The recorder and the source resolve to the same object, so events recorded here are the ones
     * the broadcaster and the overlay collector read. Otherwise both resolve to the no-op
     * instance.
     */
    private val overlayEventRecorder: OverlayEventRecorder by lazy {
        if (useOverlay()) overlayEventRecorderImpl else noOpOverlayEventRecorder
    }

    private val overlayEventSource: OverlayEventSource by lazy {
        if (useOverlay()) overlayEventRecorderImpl else noOpOverlayEventRecorder
    }

    private val overlayEventBroadcaster by lazy { OverlayEventBroadcaster(overlayEventSource) }

    /**
     * The callback runs when the app enters the foreground. It marks metrics as foreground and
     * subscribes to the current components' app-state tracking, or to an empty Completable when
     * there are none. The returned Closeable marks background and disposes that subscription.
     */
    val appLifecycleTracker = AppLifecycleTracker(configProvider) {
        metricUpdater.updateMetrics { it.copy(isInForeground = true) }
        val disposable = sdkComponents
            .map { it.appStateTracking }
            .getOrElse { Completable.complete() }
            .subscribeBy(onError = { errorReporter.report("Error tracking application state", it) })
        Closeable {
            metricUpdater.updateMetrics { it.copy(isInForeground = false) }
            disposable.dispose()
        }
    }

    /**
     * The single publish point for components; update(null) tells every consumer the session is
     * gone.
     */
    private val componentsHolder = ComponentsHolder()

    private val clientContextSupport = object : ClientContextSupport {
        override val appLifecycle: AppLifecycle = appLifecycleTracker
        override val componentsSource: ComponentsSource = componentsHolder
    }

    /**
     * Backs setReferrer, setTitle and setUrl.
     */
    private val trackedClientContext = object : TrackedClientContextSupport {
        override val clientContext: ClientContextSupport = clientContextSupport
        override val eventTracker = clientContextSupport
        override val metricTracker = this@Sdk.metricTracker
    }

    private val eventTrackerSupport = object : EventTrackerSupport {
        override val appLifecycle: AppLifecycle = appLifecycleTracker
        override val componentsSource: ComponentsHolder = componentsHolder
        override val metricTracker = this@Sdk.metricTracker
        override val tracker = createTracker()
    }

    /**
     * Hosts page tracking; currentTracker is changed only inside synchronized(this), so starts and
     * stops are serialised.
     */
    private val pageTrackerSupport = object : PageTrackerSupport {
        private var currentTracker: PageTracker? = null
        override val appLifecycle: AppLifecycle = appLifecycleTracker
        override val componentsSource: ComponentsHolder = componentsHolder
        override val metricTracker = this@Sdk.metricTracker
        override val eventTrackerSupport = this@Sdk.eventTrackerSupport
        override val configProvider: ConfigProviderImpl = this@Sdk.configProvider
        override val clientContextProvider = clientContextSupport
        override val clientInfoProvider: ClientInfoProvider = this@Sdk.clientInfoProvider
        override val logger: Logger = this@Sdk.logger
        override val pageClientInfoProvider get() = clientInfoProvider
        override val pageEventTracker get() = clientContextProvider
        override val pageTrackingHost get() = eventTrackerSupport
        override val pageConfigProvider get() = configProvider

        override fun close() {
            currentTracker?.close()
        }

        // Only one page tracker is active at a time; a new one closes the previous one
        override fun onTrackerStarted(tracker: PageTracker) {
            // For example, if tracker A is current and B starts, A is closed, a warning is logged
            // and B becomes current.
            synchronized(this) {
                currentTracker?.close()
                if (currentTracker != null) {
                    logger.warn { "A page tracker was started before the previous one was closed" }
                }
                currentTracker = tracker
            }
        }

        override fun onTrackerStopped(tracker: PageTracker) {
            synchronized(this) {
                // A stop from a tracker that was already replaced is ignored; A stopping after B
                // started leaves B current.
                if (tracker == currentTracker) {
                    currentTracker = null
                }
            }
        }
    }

    private val videoTrackerSupport = object : VideoTrackerSupport {
        private var currentTracker: VideoTracker? = null
        override val eventTrackerSupport: EventTrackerSupport = this@Sdk.eventTrackerSupport
        override val configProvider: ConfigProvider = this@Sdk.configProvider
        override val clientContextProvider: ClientContextProvider = clientContextSupport
        override val clientInfoProvider: ClientInfoProvider = this@Sdk.clientInfoProvider
        override val logger: Logger = this@Sdk.logger
        override val componentsSource: ComponentsSource = componentsHolder
        override val metricTracker: MetricTracker = this@Sdk.metricTracker
        override val appLifecycle: AppLifecycle = appLifecycleTracker
        override val mediaClientInfoProvider: ClientInfoProvider get() = clientInfoProvider
        override val userStore = this@Sdk.userStore
        override val mediaTrackingHost get() = eventTrackerSupport
        override val videoConfigProvider get() = configProvider

        // Only one video tracker is active at a time; a new one stops the previous one
        override fun onTrackerStarted(tracker: VideoTracker) {
            synchronized(this) {
                currentTracker?.stop()
                if (currentTracker != null) {
                    logger.warn { "A video tracker was started before the previous one was stopped" }
                }
                currentTracker = tracker
            }
        }

        override fun close() {
            currentTracker?.stop()
        }

        override fun onTrackerStopped(tracker: VideoTracker) {
            synchronized(this) {
                if (tracker == currentTracker) {
                    currentTracker = null
                }
            }
        }
    }

    /**
     * Unlike the page and video hosts, starting an ad tracker replaces the reference without
     * finishing the previous one. close() completes whichever one is current.
     */
    private val adTrackerSupport = object : AdTrackerSupport {
        private var currentTracker: AdTracker? = null
        override val eventTrackerSupport: EventTrackerSupport = this@Sdk.eventTrackerSupport
        override val configProvider: ConfigProvider = this@Sdk.configProvider
        override val clientContextProvider: ClientContextProvider = clientContextSupport
        override val clientInfoProvider: ClientInfoProvider = this@Sdk.clientInfoProvider
        override val logger: Logger = this@Sdk.logger
        override val componentsSource: ComponentsSource = componentsHolder
        override val metricTracker: MetricTracker = this@Sdk.metricTracker
        override val appLifecycle: AppLifecycle = appLifecycleTracker
        override val mediaClientInfoProvider: ClientInfoProvider get() = clientInfoProvider
        override val userStore = this@Sdk.userStore
        override val mediaTrackingHost get() = eventTrackerSupport

        override fun onTrackerStarted(tracker: AdTracker) {
            synchronized(this) {
                currentTracker = tracker
            }
        }

        override fun onTrackerStopped(tracker: AdTracker) {
            synchronized(this) {
                if (tracker == currentTracker) {
                    currentTracker = null
                }
            }
        }

        override fun close() {
            currentTracker?.complete()
        }
    }

    private val triggersSupport = object : TriggersSupport {
        override val appLifecycle: AppLifecycle = appLifecycleTracker
        override val componentsSource: ComponentsHolder = componentsHolder
        override val metricTracker = this@Sdk.metricTracker
    }

    private val identitySupport = object : IdentitySupport {
        override val appLifecycle: AppLifecycle = appLifecycleTracker
        override val componentsSource: ComponentsHolder = componentsHolder
        override val metricTracker = this@Sdk.metricTracker
    }

    /**
     * Keeps in-memory copies of segments, reactions, cohorts and activations next to adapters that
     * reach the current components' persisted repositories.
     */
    private val currentStateSupport = object : CurrentStateSupport {
        private val logger: Logger = this@Sdk.logger
        private var segments: List<Int>? = null
        // Resolved on every access, so before components exist get() returns null and store() does
        // nothing.
        override val segmentsRepository: RepositoryAdapter<List<Int>> =
            lazyRepositoryAdapter("CurrentSegments") { sdkComponents.map { it.currentSegmentsRepository } }
        private var reactions: Map<String, List<Int>>? = null
        override val reactionsRepository: RepositoryAdapter<Map<String, List<Int>>> =
            lazyRepositoryAdapter("CurrentReactions") { sdkComponents.map { it.currentReactionsRepository } }
        private var cohorts: List<String>? = null
        override val cohortsRepository: RepositoryAdapter<List<String>> =
            lazyRepositoryAdapter("CurrentCohorts") { sdkComponents.map { it.currentCohortsRepository } }
        private var activations: Map<String, List<String>>? = null
        override val activationsRepository: RepositoryAdapter<Map<String, List<String>>> =
            lazyRepositoryAdapter("CurrentActivations") { sdkComponents.map { it.currentActivationsRepository } }

        override val components: Option<SdkComponents>
            get() = sdkComponents
        // Converts the Option holder into the Maybe form that the interface expects.
        override val sessionProvider: Maybe<DependencyContainer> get() = maybeOf(sdkComponents.orNull())
        override val segmentsFetcher get() = segmentsRepository
        override val reactionsFetcher get() = reactionsRepository
        override val cohortsFetcher get() = cohortsRepository
        override val activationsFetcher get() = activationsRepository
        override fun getSegments() = segments
        override fun setSegments(value: List<Int>?) { segments = value }
        override fun getReactions() = reactions
        override fun setReactions(value: Map<String, List<Int>>?) { reactions = value }
        override fun getCohorts() = cohorts
        override fun setCohorts(value: List<String>?) { cohorts = value }
        override fun getActivations() = activations
        override fun setActivations(value: Map<String, List<String>>?) { activations = value }
    }

    init {
        logger.info { "Initialising core" }

        // The handler is installed only when none is set, so a handler the host app registered is
        // kept.
        if (RxJavaPlugins.getErrorHandler() == null) {
            setRxErrorHandler()
        }

        RxDogTag.install()

        // Initialisation runs off the calling thread; any throw, including the already-disposed
        // check, ends up in handleError.
        val initialisation = Completable.fromCallable { initialize() }
            .subscribeOn(Schedulers.io())
        disposables.add(
            initialisation.subscribeBy(onError = { handleError("Error initialising welredor", it) })
        )

        if (overlayEventCollector != null) {
            // Forwards overlay event lists to the caller's collector for as long as scope lives;
            // with replay 1, the latest list is kept for a late subscriber.
            scope.launch {
                overlayEventSource.events()
                    .shareIn(scope, SharingStarted.Eagerly, 1)
                    .collect(overlayEventCollector)
            }
        }
    }

    private fun initialize() {
        // Throws once close() has disposed disposables; the IllegalStateException reaches
        // handleError through onError.
        check(!disposables.isDisposed) { "Welredor has already been initialized" }

        try {
            // Configuration sync and the configuration listener run side by side. The listener
            // reacts only when the enabled flag changes: with (true,c1),(true,c2),(false,c3), only
            // c1 and c3 pass, so a config change that keeps the SDK enabled does not rebuild
            // components. switchMapCompletable disposes the previous branch when a new flag value
            // arrives.
            disposables.add(
                Completable.mergeArray(
                    configProvider.syncConfiguration(),
                    configProvider.configuration
                        .map { isEnabled(it) to it }
                        .distinctUntilChanged { old, new -> old.first == new.first }
                        .switchMapCompletable { (enabled, config) ->
                            if (enabled) {
                                // Each enable builds a fresh database, repository and API clients
                                // for this configuration.
                                val components = createComponents(config)

                                // Exposes the new components to sessionId() and viewId()
                                sdkComponents = components.some()
                                // dependencies feeds metricTracker, start() and the delegating
                                // values; trackerState feeds TrackerLogger.
                                dependencies = Present(components)
                                trackerState = sdkComponents
                                // Lets components start this SDK's work and get back a Closeable
                                // that stops it.
                                components.startWork = { start(); Closeable { stop() } }

                                metricUpdater.updateMetrics { it.copy(isInitialised = true) }

                                // Requires the application Context; any other Context makes the
                                // cast throw, which ends the loop through onError.
                                val application = context as Application
                                val activityLifecycleMonitor = ActivityLifecycleMonitor(application, appLifecycleTracker)

                                // mergeArray subscribes to its sources in order, so monitors and
                                // listeners are attached before the components are published to
                                // the holder. The lifecycle monitors keep the branch running until
                                // it is switched away.
                                Completable.mergeArray(
                                    Completable.fromCallable { registerAliasProviders(components.aliasProviderListener) },
                                    activityLifecycleMonitor.monitor(),
                                    appLifecycleTracker.monitor(),
                                    listenForActivationsChanges(components),
                                    listenForCohortChanges(components),
                                    Completable.fromCallable { componentsHolder.update(components) }
                                )
                            } else {
                                // When disabled, consumers lose the components and alias providers
                                // get a null listener, so nothing keeps publishing into stale
                                // components.
                                Completable.fromCallable {
                                    componentsHolder.update(null)
                                    registerAliasProviders(null)
                                }
                            }
                        }
                )
                    .doFinally { onMainLoopEnded() }
                    .subscribeOn(Schedulers.io())
                    .subscribeBy(
                        onError = { throwable -> handleError("Unhandled error in main reactive loop", throwable) }
                    )
            )
        } catch (e: Throwable) {
            // Catches throws raised while the chain is being assembled, before any subscription
            // exists.
            handleError("Unhandled error starting main reactive loop", e)
        }
    }

    /**
     * Clears the initialised flag, unpublishes the components and detaches alias providers.
     */
    private fun onMainLoopEnded() {
        metricUpdater.updateMetrics { it.copy(isInitialised = false) }
        componentsHolder.update(null)
        registerAliasProviders(null)
    }

    private fun setRxErrorHandler() {
        RxJavaPlugins.setErrorHandler(rxErrorHandler)
    }

    private fun isEnabled(configuration: SdkConfiguration): Boolean {
        // If the package cannot be found, the version name becomes null and is passed on as an
        // empty string.
        val versionName = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        // Support depends on the device manufacturer, OS release, package name, app version, a
        // fixed SDK version string and the configuration.
        return isSdkEnabled(
            Build.MANUFACTURER,
            Build.VERSION.RELEASE,
            context.packageName,
            versionName ?: "",
            "1.9.0",
            configuration
        )
    }

    private fun isOverlayBuild(): Boolean {
        // Tests a fixed build-variant string, so the result is the same for every call.
        return "productionNormal".contains("overlay", true)
    }

    /**
     * The real recorder is used on an overlay build or whenever the caller passed a collector.
     */
    private fun useOverlay(): Boolean {
        return isOverlayBuild() || overlayEventCollector != null
    }

    /**
     * Reactions keep only the numeric ids of each activation; for example {"a": ["1","x","3"]}
     * gives reactions {"a": [1,3]}, while the activations are stored unchanged.
     */
    private fun listenForActivationsChanges(components: SdkComponents): Completable =
        components.activationsProvider.activations()
            .onEach { activations ->
                currentStateSupport.updateReactions(
                    activations.mapValues { entry -> entry.value.mapNotNull { it.toIntOrNull() } }
                )
                currentStateSupport.updateActivations(activations)
            }
            .catch { errorReporter.report("Error listening for activations changes", it) }
            .launchIn(scope)
            .asCompletable(Dispatchers.IO)

    /**
     * Query segments and cohorts are concatenated. For example, ["12","abc"] plus ["7"] stores
     * cohorts ["12","abc","7"] and segments [12,7]. combine emits only after both sources have
     * produced a value.
     */
    private fun listenForCohortChanges(components: SdkComponents): Completable =
        combine(
            components.queryManager.querySegmentsObservable().asFlow(),
            components.cohortSource.cohorts()
        ) { querySegments, cohorts -> querySegments + cohorts }
            .onEach { cohorts ->
                currentStateSupport.updateSegments(cohorts.mapNotNull { it.toIntOrNull() })
                currentStateSupport.updateCohorts(cohorts)
            }
            .onEach { cohorts -> overlayEventRecorder.recordCohorts(cohorts) }
            .catch { errorReporter.report("Error listening for segment changes", it) }
            .launchIn(scope)
            .asCompletable(Dispatchers.IO)

    /**
     * Keeps the builder chain readable when a step depends on an EndpointType flag.
     */
    private fun OkHttpClient.Builder.applyIf(
        condition: Boolean,
        block: (OkHttpClient.Builder) -> OkHttpClient.Builder
    ): OkHttpClient.Builder {
        return if (condition) block(this) else this
    }

    /**
     * A null listener detaches every provider, so no alias is published into stale components.
     */
    private fun registerAliasProviders(listener: AliasProvider.Listener?) {
        for (provider in aliasProviders) {
            provider.register(listener)
        }
    }

    // Resolves the repository from the current components on each access
    private fun <T> lazyRepositoryAdapter(
        name: String,
        provider: () -> Option<RepositoryAdapter<T>>
    ): RepositoryAdapter<T> {
        return object : RepositoryAdapter<T> {
            override fun get(): T? = provider().orNull()?.get()

            override fun getRaw(): String? = provider().orNull()?.getRaw()

            override fun store(value: T) {
                provider().map { it.store(value) }
            }
        }
    }

    private fun createComponents(configuration: SdkConfiguration): SdkComponents {
        // The database is keyed by the configuration's storageKey. When event limiting is on,
        // stored events are trimmed to eventsLimit before any new work.
        database = createDatabase(context, configuration.storageKey)
        if (configuration.limitEventsEnabled) {
            database.eventDao().trimTo(configuration.eventsLimit)
        }
        repository = RepositoryImpl(configuration.storageKey, context, moshi)
        // API and CACHED_API clients are rebuilt on every call, while the CDN Retrofit is shared;
        // a fresh CDN builder is also passed for component-specific clients.
        val apiRetrofit: Retrofit = EndpointType.API.createRetrofitBuilder()
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
        val cachedApiRetrofit: Retrofit = EndpointType.CACHED_API.createRetrofitBuilder()
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
        val cdnRetrofitBuilder = EndpointType.CDN.createRetrofitBuilder()
        return SdkComponents(
            workspaceId,
            context,
            apiRetrofit,
            cachedApiRetrofit,
            cdnRetrofit,
            cdnRetrofitBuilder,
            moshi,
            configProvider,
            userAgentProvider,
            platformInfoProvider,
            networkConnectivityProvider,
            repository,
            database,
            metricUpdater,
            aliasProviders,
            logger,
            null,
            networkErrorHandler,
            clientInfoProvider,
            clientInfoProvider,
            debugMode,
            configuration.eventsBatchSize,
            overlayEventRecorder,
            scope
        )
    }

    /**
     * Puts the SDK back into the disabled shape and records the throwable as the initialisation
     * error in metrics.
     */
    private fun handleError(message: String, throwable: Throwable) {
        registerAliasProviders(null)
        componentsHolder.update(null)
        errorReporter.report(message, throwable)
        metricUpdater.updateMetrics { it.copy(initialisationError = throwable) }
    }

    private fun EndpointType.createRetrofitBuilder(): Retrofit.Builder {
        // Application interceptors run jitter first, then headers; network interceptors add cache
        // control for CDN and then request-size metrics for API types. A null package name becomes
        // an empty header value.
        val client = applyPlatformSettings(
            OkHttpClient.Builder()
                .applyIf(useCache) { it.cache(cache) }
                .applyIf(forceCache) { it.addNetworkInterceptor(CacheControlInterceptor()) }
                .applyIf(isApi) { it.addInterceptor(JitterInterceptor(jitterTime, System::currentTimeMillis)) }
                .addInterceptor(HeaderInterceptor(userAgentProvider, platformInfoProvider, apiKey, context.packageName ?: ""))
                .applyIf(trackMetrics) { it.addNetworkInterceptor(MetricInterceptor(metricTracker)) }
        ).build()
        // Only the CDN type uses cdnBaseUrl.
        val url = if (isApi) baseUrl else cdnBaseUrl
        return Retrofit.Builder()
            .client(client)
            .baseUrl(url)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
    }

    fun triggersProvider(): TriggersProvider {
        return triggersSupport.triggersProvider()
    }

    fun currentCohorts(): List<String> {
        return currentStateSupport.currentCohorts()
    }

    /**
     * Returns the latest snapshot held by metricUpdater's target.
     */
    fun currentMetrics(): SdkMetrics {
        return metrics
    }

    fun currentReactions(): Map<String, List<Int>> {
        return currentStateSupport.currentReactions()
    }

    fun currentSegments(): List<Int> {
        return currentStateSupport.currentSegments()
    }

    @Throws(IOException::class)
    override fun close() {
        pageTrackerSupport.close()
        videoTrackerSupport.close()
        adTrackerSupport.close()
        metricTracker.trackApiCall(ApiFunction.CLOSE) {
            scope.cancel()
            disposables.add(
                Completable.fromCallable {
                    appLifecycleTracker.close()
                    disposables.dispose()
                }
                    .subscribeOn(Schedulers.io())
                    .subscribeBy(onError = { errorReporter.report("Error closing", it) })
            )
        }
        // Removes the global Rx handler only if it is still this instance's, so a handler someone
        // else installed is left alone.
        if (RxJavaPlugins.getErrorHandler() == rxErrorHandler) {
            RxJavaPlugins.setErrorHandler(null)
        }
    }

    override fun currentUserId(): String {
        // Returns an empty string when no user id is known.
        return currentStateSupport.currentUserId() ?: ""
    }

    override fun getCurrentActivations(): Map<String, List<String>> {
        return currentStateSupport.currentActivations()
    }

    fun trackTargeting(
        adUnitPath: String?,
        position: Int?,
        advertiser: String?,
        order: String?,
        lineItem: String?,
        size: Int?,
        creative: String?,
        targeting: List<Pair<String, String>>
    ) {
        targetingTracker.track(adUnitPath, position, advertiser, order, lineItem, size, creative, targeting)
    }

    fun recordAppNexusTargeting(cohortIdsAttached: List<String>) {
        // Recording runs on scope under a fixed targeting-source label, so calls after close() do
        // nothing.
        scope.launch {
            overlayEventRecorder.recordTargeting("Xandr", cohortIdsAttached)
        }
    }

    override fun logger(): Logger {
        return logger
    }

    fun setDeveloperMode(enable: Boolean) {
        // INFO when developer mode is on, WARN otherwise.
        logger.setMinLevel(if (enable) Log.INFO else Log.WARN)
    }

    fun setIdentity(identity: String) {
        // Uses the lowest priority and no expiry.
        setIdentity(identity, Alias.LOWEST_PRIORITY, Alias.NEVER_EXPIRE)
    }

    fun setIdentity(identity: String, priority: Int?, expiry: Date?) {
        identitySupport.setIdentity(identity, priority, expiry)
    }

    fun setIdentity(aliases: List<Alias>) {
        identitySupport.setIdentity(aliases)
    }

    override fun recordGamTargeting(cohortIdsAttached: List<String>) {
        scope.launch {
            overlayEventRecorder.recordTargeting("GAM", cohortIdsAttached)
        }
    }

    fun setReferrer(referrer: Uri?) {
        trackedClientContext.setReferrer(referrer)
    }

    override fun sessionId(): String? {
        // blockingMostRecent(None) with one next() returns the latest emitted session id without
        // waiting, or None, and so null, if nothing has been emitted yet.
        return when (val components = sdkComponents) {
            is None -> null
            is Some -> components.value.sessionIdProvider.sessionIdObservable()
                .map<Option<String>> { Some(it.sessionId) }
                .blockingMostRecent(None)
                .iterator()
                .next()
                .orNull()
        }
    }

    fun setTitle(title: String?) {
        trackedClientContext.setTitle(title)
    }

    override fun <T> trackApiCall(name: ApiFunction, func: () -> T): T {
        return metricTracker.trackApiCall(name, func)
    }

    /**
     * The work runs on IO, and exactly one callback is posted to the main thread, because the
     * Result is either a success or a failure.
     */
    fun clearPersistentData(onSuccess: () -> Unit, onFailure: (Throwable) -> Unit) {
        scope.launch(Dispatchers.IO) {
            val result = clearPersistentData()
            if (result.isSuccess) {
                launch(Dispatchers.Main) { onSuccess() }
            }
            result.exceptionOrNull()?.let { error ->
                launch(Dispatchers.Main) { onFailure(error) }
            }
        }
    }

    fun setUrl(url: Uri?) {
        trackedClientContext.setUrl(url)
    }

    suspend fun clearPersistentData(): Result<Unit> = withContext(Dispatchers.IO) {
        // Steps run in order and the first one that throws skips the rest. It needs components to
        // have been built, because repository and database are lateinit.
        try {
            configProvider.clearCache()
            repository.clear()
            database.clearAllTables()
            Result.success(Unit)
        } catch (e: Exception) {
            errorReporter.report("Error clearing persistent data", e)
            Result.failure(e)
        }
    }

    override fun viewId(): String? {
        // Returns null until the loop has published components.
        return when (val components = sdkComponents) {
            is None -> null
            is Some -> components.value.viewIdProvider.viewId()
        }
    }

    override fun workspaceId(): String {
        return workspaceId
    }

    fun trackPage(properties: EventProperties?, title: String?, url: Uri?, referrer: Uri?): PageTracker {
        return pageTrackerSupport.trackPage(properties, title, url, referrer)
    }

    /**
     * This overload takes loose page fields; the other createVideoTracker takes property objects.
     */
    fun createVideoTracker(
        duration: Long,
        properties: EventProperties?,
        title: String?,
        url: Uri?,
        referrer: Uri?
    ): VideoTracker {
        return videoTrackerSupport.createVideoTracker(duration, properties, title, url, referrer)
    }

    fun createAdTracker(
        duration: Long,
        adProperties: AdTracker.AdProperties?,
        pageProperties: VideoTracker.VideoProperties?,
        eventProperties: EventProperties?
    ): AdTracker {
        return adTrackerSupport.createAdTracker(duration, adProperties, pageProperties, eventProperties)
    }

    fun eventTracker(): EventTracker {
        return eventTrackerSupport.createEventTracker(clientInfoProvider)
    }

    fun createVideoTracker(
        duration: Long,
        videoProperties: VideoTracker.VideoProperties?,
        pageProperties: VideoTracker.PageProperties?,
        eventProperties: EventProperties?
    ): VideoTracker {
        return videoTrackerSupport.createVideoTracker(duration, videoProperties, pageProperties, eventProperties)
    }

    // What the SDK runs (started and stopped with the app's state), its metric updates, and where callbacks run.
    private val running = CompositeDisposable()

    private val mainScope = CoroutineScope(Dispatchers.Main)

    private val updateSdkMetrics: ((SdkMetrics) -> SdkMetrics) -> Unit = { update -> metricUpdater.updateMetrics(update) }

    /**
     * Absent until the main loop publishes components; start() throws while it is Absent.
     */
    private var dependencies: Maybe<SdkDependencies> = Absent

    internal val statusTracker by lazy { StatusTracker() }

    /**
     * Adds NoCacheInterceptor to whatever builder it is given.
     */
    internal val httpClientModifier: (HttpClient.Builder) -> HttpClient.Builder = { it.addInterceptor(NoCacheInterceptor) }

    /**
     * Each value goes through the current dependencies, so reads return null and writes throw
     * until components exist.
     */
    internal val activations: MutableValue<Map<String, List<String>>> =
        delegatingValue("Activations") { dependencies.map { it.activations() } }

    internal val cohorts: MutableValue<List<String>> =
        delegatingValue("Cohorts") { dependencies.map { it.cohorts() } }

    internal val numericActivations: MutableValue<Map<String, List<Int>>> =
        delegatingValue("Numeric activations") { dependencies.map { it.numericActivations() } }

    internal val numericCohorts: MutableValue<List<Int>> =
        delegatingValue("Numeric cohorts") { dependencies.map { it.numericCohorts() } }

    /**
     * Called through components.startWork.
     */
    fun start() {
        logger.info { "Starting Welredor v1.9.0" }
        val startup: Completable = dependencies
            .map { it.initialise() }
            .getOrElse { throw IllegalStateException("Dependencies is null") }

        // The state moves to Running on subscribe and to Idle on completion; an error clears
        // running work and records Stopped with that error.
        running.add(
            startup
                .doOnSubscribe { _ -> updateSdkMetrics { it.copy(state = SdkState.Running) } }
                .doOnComplete { updateSdkMetrics { it.copy(state = SdkState.Idle) } }
                .subscribe({}, { throwable ->
                    running.clear()
                    // The composite was cleared just before this, so this step only reports the
                    // failure and records the Stopped state; it adds no further subscriptions.
                    stopWithError("Unhandled error when starting", throwable)
                })
        )
    }

    fun stop() {
        // Disposes everything in running, including pending close and clear subscriptions, and
        // records Stopped with no error.
        running.clear()
        updateSdkMetrics { it.copy(state = SdkState.Stopped(null)) }
    }

    /**
     * A successful close sets the state to Idle; a failure is only reported.
     */
    fun close(closing: Completable) {
        running.add(
            closing.subscribe(
                { updateSdkMetrics { it.copy(state = SdkState.Idle) } },
                { errorReporter.report(it) { "Error closing welredor" } }
            )
        )
    }

    /**
     * Both callbacks are posted on the main dispatcher, whatever thread the clearing completes on.
     */
    fun clearPersistentData(success: () -> Unit, failure: (Throwable) -> Unit, clearing: Completable) {
        running.add(
            clearing.subscribe(
                { mainScope.launch { success() } },
                { throwable -> mainScope.launch { failure(throwable) } }
            )
        )
    }

    /**
     * Every emission is wrapped as Present, so the result never contains Absent.
     */
    internal fun userIds(userIdAndSessionIds: Observable<UserIdAndSessionId>): Observable<Maybe<String>> =
        userIdAndSessionIds.map<Maybe<String>> { userIdAndSessionId -> Present(userIdAndSessionId.userId) }

    // Only the enabled flag matters when deciding whether the configuration changed
    internal fun enabledChanges(
        configs: Observable<Pair<Boolean, SdkConfiguration>>
    ): Observable<Pair<Boolean, SdkConfiguration>> =
        configs.distinctUntilChanged { old, new -> old.first == new.first }

    /**
     * Emits once both flows have produced a value, and then on every change, with cohortChanges'
     * list first.
     */
    internal fun listenForCohortChanges(
        cohortChanges: Flow<List<String>>,
        otherChanges: Flow<List<String>>
    ): Flow<List<String>> =
        combine(cohortChanges, otherChanges) { qs, others -> qs + others }

    internal fun warnMediaTrackerReplaced() {
        logger.warn {
            "MediaTracker stopped due to creation of a new MediaTracker.\n                         Welredor currently only supports a single active tracker instance."
        }
    }

    private fun stopWithError(message: String, e: Throwable) {
        errorReporter.report(e) { message }
        updateSdkMetrics { it.copy(state = SdkState.Stopped(e)) }
    }

    /**
     * Reads return null while the source is Absent, but a write throws, for example "Cohorts not
     * initialised - cannot write".
     */
    private fun <T> delegatingValue(name: String, source: () -> Maybe<MutableValue<T>>): MutableValue<T> =
        object : MutableValue<T> {
            override fun getRaw(): String? =
                when (val value = source()) {
                    is Absent -> null
                    is Present -> value.value.getRaw()
                }

            override fun store(newValue: T?) {
                when (val value = source()) {
                    is Absent -> throw IllegalStateException("$name not initialised - cannot write")
                    is Present -> value.value.store(newValue)
                }
            }

            override fun get(): T? =
                when (val value = source()) {
                    is Absent -> null
                    is Present -> value.value.get()
                }
        }

    /**
     * Set by the main loop together with the components; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var trackerState: Option<DependencyContainer>

    @Suppress("unused")
    private object TrackerReplacedMessage : () -> String {
        override fun invoke(): String =
            "PageTracker closed due to creation of a new PageTracker.\n                         Welredor currently only supports a single active tracker instance."
    }

    /**
     * Picks the reporter held by a container, for use with Option.map.
     */
    private object LoggerSelector : (DependencyContainer) -> ErrorReporter {
        override fun invoke(it: DependencyContainer): ErrorReporter = it.errorReporter
    }

    /** forwards reports to the error reporter of the current tracker state, does nothing when there is none */
    @Suppress("unused")
    private class TrackerLogger(private val sdk: Sdk) : ErrorReporter {
        override fun report(
            message: String,
            e: Throwable?,
        ) {
            // Picks the reporter out of the current tracker state; when the state holds no
            // container (None) the report is dropped rather than queued.
            when (val reporter = sdk.trackerState.map(LoggerSelector)) {
                is None -> Unit
                is Some -> reporter.value.report(message, e)
            }
        }
    }
}

/**
 * Publishing null clears the session for every holder consumer.
 */
private fun ComponentsHolder.update(components: SdkComponents?) = publishSession(components)

/**
 * The message lambda is evaluated right away and passed to the two-argument report, with the
 * throwable as the cause.
 */
private fun ErrorReporter.report(throwable: Throwable, message: () -> String) = report(message(), throwable)

/**
 * Lets the tracker-state code refer to SdkComponents by its role.
 */
private typealias DependencyContainer = SdkComponents
