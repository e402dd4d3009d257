/*
 * Files metrics under contexts matched by type, subtype and name, and deletes them once they are
 * submitted, while subclasses supply the storage through the abstract queries and writes.
 * recordMetric finds or creates a context and saves a metric carrying that context's id.
 * submitMetrics deletes the sent metrics, then drops the context when countPending reports none
 * left.
 */
package app.metrics

import app.model.Metric
import app.model.MetricContext
import functional.getOrElse
import functional.toMaybe
import io.reactivex.Flowable
import java.util.Date

abstract class MetricsRecorder {
    /**
     * Deletes the sent metrics, then their context once no metric of it remains.
     */
    open fun submitMetrics(context: MetricContext, metrics: List<Metric>) {
        deleteMetrics(*metrics.toTypedArray())

        // The count is taken after the deletion, so the context goes only once this batch has left
        // it empty.
        if (countPending(context.id) == 0)
            deleteContext(context)
    }

    abstract val batchSize: Int
    protected abstract fun deleteContext(context: MetricContext): Int
    protected abstract fun deleteMetrics(vararg metrics: Metric): Int
    protected abstract fun queryContexts(subtype: Int, type: Int, name: String): List<MetricContext>
    abstract fun observeContexts(): Flowable<List<MetricContext>>
    abstract fun observeMetrics(id: Long): Flowable<List<Metric>>
    protected abstract fun countPending(id: Long): Int

    open fun recordMetric(type: Int, subtype: Int, contextName: String?, name: String, value: Double, dimensions: Map<String, Any?>, time: Date) {
        // Reuse the first matching context, otherwise store a new one and use its id
        val id = queryContexts(subtype, type, contextName ?: "").firstOrNull().toMaybe().map { it.id }.getOrElse {
            insertContext(MetricContext(type = type, subtype = subtype, name = contextName ?: ""))
        }
        val metric = Metric(name = name, value = value, time = time, contextId = id, dimensions = dimensions)
        saveMetric(metric)
    }

    protected abstract fun insertContext(metricContext: MetricContext): Long
    protected abstract fun saveMetric(metric: Metric): Long
}
