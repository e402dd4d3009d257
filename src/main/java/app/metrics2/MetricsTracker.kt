/*
 * Collects SDK metrics, folds a few of them into a shared SdkMetrics snapshot, and persists each
 * one for a sampled subset of users. Callers feed metrics through trackMetric, trackTime,
 * trackApiCall or flush, which update the snapshot via MetricUpdater and push the metric into a
 * subject. Persistence happens only while the Completable from track() is subscribed. Each metric
 * is then joined with the latest configuration, per-user chance, stored event count and active
 * segment count, and written on the io scheduler. Metrics emitted before that subscription are
 * dropped.
 */
package app.metrics2

import android.os.Looper
import android.os.SystemClock
import app.config.ConfigProvider
import app.errors.MutableValue
import app.events.dao.EventStore
import app.metrics.MetricsRecorder
import app.query.QueryStates
import app.reporting.ErrorReporter
import arrow.core.Tuple5
import arrow.core.toOption
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.metrics.SdkMetrics
import com.welredor.android.metrics.SdkState
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Date

class MetricsTracker(
    private val queryStatesObservable: Observable<QueryStates>,
    private val configProvider: ConfigProvider,
    private val userIdProvider: Observable<String>,
    private val metricChanceRepository: MutableValue<Pair<String, Int>>,
    private val eventDao: EventStore,
    private val metricDao: MetricsRecorder,
    private val clientContext: () -> String,
    private val errorReporter: ErrorReporter,
    private val metricUpdater: MetricUpdater,
    private val randomNumberFrom1To100GeneratorFunc: () -> Int,
    private val currentDateFunc: () -> Date
) : MetricTracker {

    private val metricSubject = PublishSubject.create<Metric>()

    override fun trackMetric(metric: Metric) {
        metricUpdater.updateMetrics { copyMetrics(metric, it) }
        synchronized(metricSubject) {
            // Emissions are serialized because trackMetric can be called from several threads, and
            // a subject does not serialize concurrent onNext calls itself.
            metricSubject.onNext(metric)
        }
    }

    override fun flush() {
        with(Runtime.getRuntime()) {
            val used = totalMemory() - freeMemory()
            record(Metric.heapMemoryBytesUsed(used))
            // The fraction is of the currently allocated heap, not the maximum: a 200 MB total
            // with 50 MB free gives 150 MB used and 0.75.
            record(Metric.heapMemoryLimitFractionUsed(used.toDouble() / totalMemory()))
        }
    }

    override fun <T> trackTime(func: () -> T, create: (Long) -> Metric): T {
        val started = SystemClock.elapsedRealtime()
        // If func throws, the exception propagates and no duration is recorded; the duration is
        // milliseconds from elapsedRealtime.
        val result = func()
        record(create(SystemClock.elapsedRealtime() - started))
        return result
    }

    private fun record(metric: Metric) = trackMetric(metric)

    fun track(): Completable {
            val configuration = configProvider.configuration
            val chance = userIdProvider.flatMapSingle { userId ->
                fetchChance(userId)
            }
            val totalEvents = eventDao.observeSize().toObservable()
            // startWith(0) lets metrics through before any query state arrives. Configuration,
            // chance and event count have no default, so withLatestFrom discards metrics until
            // each has emitted once.
            val totalSegments = queryStatesObservable.map { it.activeKeys.size }.startWith(0)
            // Totals are pushed into the snapshot before persisting. Any upstream error completes
            // the chain quietly, after which nothing more is persisted.
            return metricSubject.withLatestFrom(configuration, chance, totalEvents, totalSegments) {
                    metric, config, chance, events, segments ->
                Tuple5(metric, config, chance, events, segments)
            }.doOnNext { (_, _, _, events, segments) ->
                metricUpdater.updateMetrics { metrics ->
                    metrics.copy(totalEvents = events, totalSegments = segments)
                }
            }.flatMapCompletable { (metric, config, chance, events, segments) ->
                persistMetric(metric, chance, events, segments, config)
            }.onErrorComplete()
    }

    override fun <T> trackApiCall(name: ApiCallName, func: () -> T): T {
        val started = SystemClock.elapsedRealtime()
        val result = func()
        // Checked after func returns, on the thread that called trackApiCall.
        val isOnMainThread = Looper.myLooper() == Looper.getMainLooper()
        record(Metric.functionCallDurationSeconds(name, SystemClock.elapsedRealtime() - started, isOnMainThread))
        return result
    }

    /**
     * Returns null for any other name. Durations arrive in seconds and are stored as milliseconds,
     * and the initialisation metric also marks the SDK as Running.
     */
    private fun copyMetrics(metric: Metric, metrics: SdkMetrics): SdkMetrics? = when (metric.name) {
        "sdk_initialisation_task_duration_seconds" ->
            metrics.copy(initialisationTaskDuration = metric.value.toMillis(), state = SdkState.Running)
        "sdk_events_querylanguage_seconds" ->
            metrics.copy(eventsQueryLanguageDuration = metric.value.toMillis())
        else -> null
    }

    private fun fetchChance(userId: String) = Single.fromCallable { resolveChance(userId) }
        .subscribeOn(Schedulers.io())

    // Reuses the stored chance for this user, otherwise draws a new one and stores it
    private fun resolveChance(userId: String) =
        metricChanceRepository.get().toOption().filter { it.first == userId }.map { it.second }.fold({
            // A stored pair for another user, or no stored pair, triggers a fresh draw that
            // replaces it, so only the most recent user's chance is kept.
            randomNumberFrom1To100GeneratorFunc().also { metricChanceRepository.set(userId to it) }
        }, { it })

    /**
     * Truncates rather than rounds: 1.2345 s becomes 1234 ms.
     */
    private fun Double.toMillis(): Long = (this * 1000).toLong()

    private fun persistMetric(
        metric: Metric,
        chance: Int,
        totalEvents: Int,
        totalSegments: Int,
        configuration: SdkConfiguration
    ): Completable = Completable.fromAction {
        writeMetric(chance, configuration, totalEvents, totalSegments, metric)
    }.subscribeOn(Schedulers.io())

    private fun writeMetric(
        chance: Int,
        configuration: SdkConfiguration,
        totalEvents: Int,
        totalSegments: Int,
        metric: Metric
    ) {
        // With chance 30 and metricChance 50 the metric is written, while chance 60 skips it. The
        // batch size must also stay under metricCacheSizeLimit. Failures are reported instead of
        // thrown, so the track() stream keeps running.
        try {
            // Only users within the configured chance persist metrics, up to the configured limit
            if (chance <= configuration.metricChance && metricDao.batchSize < configuration.metricCacheSizeLimit) {
                metricDao.recordMetric(
                    totalEvents,
                    totalSegments,
                    clientContext(),
                    metric.name,
                    metric.value,
                    metric.labels,
                    currentDateFunc()
                )
            }
        } catch (throwable: Throwable) {
            errorReporter.report("Cannot persist metric", throwable)
        }
    }
}
