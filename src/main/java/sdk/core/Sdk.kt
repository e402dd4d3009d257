package sdk.core

import app.errors.MutableValue
import app.event.UserIdAndSessionId
import app.logging.AndroidLogger
import app.metrics2.ApiCallName
import app.metrics2.Metric
import app.metrics2.MetricTracker
import app.metrics2.MetricsTracker
import app.network.NoCacheInterceptor
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.metrics.SdkMetrics
import com.welredor.android.metrics.SdkState
import com.squareup.moshi.Moshi
import debug.StatusTracker
import http.HttpClient
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import optional.Absent
import optional.Maybe
import optional.Present

/**
 * A wrapper class for core Welredor logic.
 */
internal class Sdk(
    private val disposables: CompositeDisposable,
    private val errorReporter: ErrorReporter,
    private val mainScope: CoroutineScope,
    private val updateSdkMetrics: ((SdkMetrics) -> SdkMetrics) -> Unit
) {
    /**
     * Empty until dependencies are supplied. Every delegating member below re-reads this on each
     * call, so a later replacement takes effect without rebuilding those members.
     */
    private var dependencies: Maybe<SdkDependencies> = Absent

    private val logger by lazy { AndroidLogger.apply { setMinLevel(5) } }

    internal val moshi: Moshi by lazy { createMoshi() }

    internal val statusTracker by lazy { StatusTracker() }

    internal val httpClientModifier: (HttpClient.Builder) -> HttpClient.Builder = { it.addInterceptor(NoCacheInterceptor) }

    // Forwards to the tracker of the current dependencies, or runs the work untracked while there are none
    internal val metricTracker: MetricTracker by lazy {
        fun currentTracker(): Maybe<MetricsTracker> = dependencies.map { it.metricsTracker() }

        object : MetricTracker {
            /**
             * Metrics tracked before dependencies exist are dropped, not queued.
             */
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
             * With no tracker, func still runs and its result is returned; only the timing metric
             * is skipped.
             */
            override fun <T> trackTime(func: () -> T, create: (Long) -> Metric): T =
                when (val tracker = currentTracker()) {
                    is Absent -> func()
                    is Present -> tracker.value.trackTime(func, create)
                }

            /**
             * Like trackTime: the call always runs, and it is recorded only when a tracker is
             * present.
             */
            override fun <T> trackApiCall(name: ApiCallName, func: () -> T): T =
                when (val tracker = currentTracker()) {
                    is Absent -> func()
                    is Present -> tracker.value.trackApiCall(name, func)
                }
        }
    }

    internal val activations: MutableValue<Map<String, List<String>>> =
        delegatingValue("Activations") { dependencies.map { it.activations() } }

    internal val cohorts: MutableValue<List<String>> =
        delegatingValue("Cohorts") { dependencies.map { it.cohorts() } }

    internal val numericActivations: MutableValue<Map<String, List<Int>>> =
        delegatingValue("Numeric activations") { dependencies.map { it.numericActivations() } }

    internal val numericCohorts: MutableValue<List<Int>> =
        delegatingValue("Numeric cohorts") { dependencies.map { it.numericCohorts() } }

    fun start() {
        logger.info { "Starting Welredor v1.9.0" }
        // Fails fast with IllegalStateException when there are no dependencies, before anything is
        // subscribed or any state is changed.
        val startup: Completable = dependencies
            .map { it.initialise() }
            .getOrElse { throw IllegalStateException("Dependencies is null") }

        // The state goes to Running on subscribe and to Idle on completion, so a startup that
        // never completes stays Running. On error, every subscription held by the composite is
        // disposed, including the ones added by close and clearPersistentData.
        disposables.add(
            startup
                .doOnSubscribe { _ -> updateSdkMetrics { it.copy(state = SdkState.Running) } }
                .doOnComplete { updateSdkMetrics { it.copy(state = SdkState.Idle) } }
                .subscribe({}, { throwable ->
                    disposables.dispose()
                    // The composite was disposed just before this, so this step only reports the
                    // failure and records the Stopped state; it adds no further subscriptions.
                    stopWithError("Unhandled error when starting", throwable)
                })
        )
    }

    fun stop() {
        // clear, unlike dispose, leaves the composite usable, so start can add subscriptions again
        // after a stop.
        disposables.clear()
        updateSdkMetrics { it.copy(state = SdkState.Stopped(null)) }
    }

    /**
     * A failure while closing is only reported. The SDK state is left unchanged, so it does not
     * become Idle.
     */
    fun close(closing: Completable) {
        disposables.add(
            closing.subscribe(
                { updateSdkMetrics { it.copy(state = SdkState.Idle) } },
                { errorReporter.report(it) { "Error closing welredor" } }
            )
        )
    }

    /**
     * Both callbacks are launched on mainScope, so they run wherever that scope dispatches, not on
     * the Rx thread that completes clearing.
     */
    fun clearPersistentData(success: () -> Unit, failure: (Throwable) -> Unit, clearing: Completable) {
        disposables.add(
            clearing.subscribe(
                { mainScope.launch { success() } },
                { throwable -> mainScope.launch { failure(throwable) } }
            )
        )
    }

    /**
     * Every emission maps to Present, so this stream never yields Absent.
     */
    internal fun userIds(userIdAndSessionIds: Observable<UserIdAndSessionId>): Observable<Maybe<String>> =
        userIdAndSessionIds.map<Maybe<String>> { userIdAndSessionId -> Present(userIdAndSessionId.userId) }

    // Only the enabled flag matters when deciding whether the configuration changed
    internal fun enabledChanges(
        configs: Observable<Pair<Boolean, SdkConfiguration>>
    ): Observable<Pair<Boolean, SdkConfiguration>> =
        configs.distinctUntilChanged { old, new -> old.first == new.first }

    /**
     * combine emits only after both flows have emitted at least once. After that it re-emits on
     * every change to either flow, with cohortChanges entries placed first; duplicates are kept.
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
     * Reads fall back to null while no dependencies exist, so a caller cannot tell "not
     * initialised" apart from "no value stored". Writes throw instead, so that a value is never
     * silently dropped.
     */
    private fun <T> delegatingValue(name: String, source: () -> Maybe<MutableValue<T>>): MutableValue<T> =
        object : MutableValue<T> {
            override fun getRaw(): String? =
                when (val value = source()) {
                    is Absent -> null
                    is Present -> value.value.getRaw()
                }

            // Throws IllegalStateException, naming the value, when there are no dependencies; this
            // holds even when newValue is null.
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
}
