/*
 * Sends stored metrics to the metrics API in batches whenever the stored contexts or the
 * configuration change. The latest context list and configuration are combined and debounced. Each
 * context's metrics are then split into chunks no larger than the configured batch size, and each
 * chunk is posted with that context. After a successful post or a client-error response, the chunk
 * goes to the recorder's submitMetrics; network and other HTTP failures are swallowed chunk by
 * chunk, and any remaining error completes the stream.
 */
package app.metrics2

import app.config.ConfigProvider
import app.model.Metric
import app.model.MetricContext as MetricContextEntity
import app.errors.isClientError
import app.errors.logSingleListItems
import app.logging.Logger
import app.metrics.MetricsRecorder
import app.network.NetworkErrorHandler
import app.platform.PlatformProvider
import com.welredor.android.metrics.api.MetricApi
import com.welredor.android.metrics.api.models.MetricBody
import com.welredor.android.metrics.api.models.MetricContext
import com.welredor.android.metrics.api.models.MetricItem
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.rxkotlin.Flowables
import retrofit2.HttpException
import java.io.IOException
import java.util.concurrent.TimeUnit

class MetricPublisher(
    private val api: MetricApi,
    private val dao: MetricsRecorder,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger,
    private val configProvider: ConfigProvider,
    private val includeOptionalFields: Boolean,
    private val platformProvider: PlatformProvider,
) {

    internal fun publish(): Completable {
        // combineLatest emits nothing until both sources have emitted once, then re-emits the pair
        // when either changes; LATEST keeps only the newest configuration when downstream falls
        // behind.
        val contextAndConfig = Flowables.combineLatest(
            dao.observeContexts(),
            configProvider.configuration.toFlowable(BackpressureStrategy.LATEST)
        )
        val metricsBatchFlow = contextAndConfig.debounce { (_, config) ->
            // if the batch is too large, run the query now instead of waiting
            val batchSize = dao.batchSize
            // Example: with 500 stored metrics and a limit of 200 the timer is zero, while with 50
            // it waits metricFlushDelay seconds. A pair arriving before the timer fires restarts
            // it, so only the last pair of a burst is published.
            val flushSeconds = if (batchSize >= config.metricBatchSizeLimit) {
                0L
            } else {
                config.metricFlushDelay
            }
            Flowable.timer(flushSeconds, TimeUnit.SECONDS)
        }
        // Each debounced pair starts a new pass over every context, and observeMetrics is a
        // stream, so each later emission for a context starts another round of posts.
        return metricsBatchFlow.flatMapCompletable { (contextList, config) ->
            Flowable.fromIterable(contextList)
                .flatMapCompletable { context ->
                    dao.observeMetrics(context.id)
                        .flatMapCompletable { metrics ->
                            Flowable.fromIterable(metrics.chunked(config.metricBatchSizeLimit))
                                .logSingleListItems(logger, "Attempting to publish metrics")
                                .flatMapCompletable { chunk ->
                                    val apiKey = context.apiKey.takeIf(String::isNotEmpty)
                                    // An empty apiKey is sent as null. With 450 metrics and a
                                    // limit of 200, chunked yields chunks of 200, 200 and 50, each
                                    // posted on its own.
                                    api.trackMetrics(
                                        apiKey,
                                        MetricBody(
                                            buildMetricContext(context),
                                            chunk.map { buildMetricItem(it) }
                                        )
                                    ).doOnError {
                                        // A client-error code makes the chunk go to submitMetrics
                                        // just as on success; server errors and non-HTTP errors
                                        // leave it unsubmitted.
                                        if (it is HttpException && it.code().isClientError()) {
                                            dao.submitMetrics(context, chunk)
                                        }
                                    }.doOnComplete { dao.submitMetrics(context, chunk) }
                                        .compose(networkErrorHandler.completableErrorHandler(false) { "Error tracking events" })
                                        // network and HTTP failures end quietly; other errors propagate
                                        .onErrorResumeNext {
                                            when (it) {
                                                is IOException,
                                                is HttpException,
                                                -> Completable.complete()

                                                else -> Completable.error(it)
                                            }
                                        }
                                }
                        }
                }
        }.onErrorComplete()
    }

    /**
     * The platform string is fetched again on every call, which means once per chunk.
     */
    private fun buildMetricContext(context: MetricContextEntity) =
        MetricContext(
            platformProvider.provide().asString(),
            context.clientVersion,
            context.contextDimensions,
        )

    /**
     * The description is sent only when includeOptionalFields is set, and the description
     * extension defined below always yields null.
     */
    private fun buildMetricItem(metric: Metric) =
        MetricItem(
            metric.name,
            metric.value,
            metric.dimensions,
            if (includeOptionalFields) metric.description else null,
        )
}

// The stored context keeps the totals a metric was recorded under (type: events, subtype: segments)
// and the client id (name), which is the key the metrics API takes.
private val MetricContextEntity.apiKey get() = name
private val MetricContextEntity.clientVersion get() = "1.9.0"
private val MetricContextEntity.contextDimensions get() = mapOf("total_events" to type, "total_segments" to subtype)

/** Stored metrics keep no description. */
private val Metric.description: String? get() = null
