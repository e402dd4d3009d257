package app.metrics

import app.model.Metric
import app.model.MetricContext
import app.util.getOrElse
import app.util.toOptional
import io.reactivex.i_2
import java.util.Date

abstract class MetricsRecorder {
    /**
     * Stores every metric before checking the pending count.
     */
    open fun submitMetrics(context: MetricContext, metrics: List<Metric>) {
        storeMetrics(*metrics.toTypedArray())

        // Prepares the context only when no metrics are pending for its id after storing.
        if (countPending(context.id) == 0)
            prepareContext(context)
    }

    abstract val batchSize: Int
    protected abstract fun prepareContext(context: MetricContext): Int
    protected abstract fun storeMetrics(vararg newMetrics: Metric): Int
    protected abstract fun queryContexts(subtype: Int, type: Int, name: String): List<MetricContext>
    abstract fun observeContexts(): i_2<List<MetricContext>>
    abstract fun observeMetrics(id: Long): i_2<List<Metric>>
    protected abstract fun countPending(id: Long): Int

    open fun recordMetric(type: Int, subtype: Int, contextName: String?, name: String, value: Double, dimensions: Map<String, Any?>, time: Date) {
        // Reuse the first matching context, otherwise store a new one and use its id
        val id = queryContexts(subtype, type, contextName ?: "").firstOrNull().toOptional().map { it.id }.getOrElse {
            // With no matching context, a new one is stored and the returned id is used; a null
            // context name matches and is stored as an empty name.
            loadValue(MetricContext(type = type, subtype = subtype, name = contextName ?: ""))
        }
        val metric = Metric(name = name, value = value, time = time, contextId = id, dimensions = dimensions)
        saveMetric(metric)
    }

    protected abstract fun loadValue(metricContext: MetricContext): Long
    protected abstract fun saveMetric(metric: Metric): Long
}
