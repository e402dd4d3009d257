package app.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * A stored metric context: the totals it was recorded under ([type] events, [subtype] segments)
 * and the client id ([name]) it is sent with.
 */
@Entity(tableName = "metric_context")
data class MetricContext(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: Int,
    val subtype: Int,
    val name: String,
)

/** A stored metric, waiting to be sent with its context. */
@Entity(tableName = "metric")
data class Metric(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val value: Double,
    val time: Date,
    val contextId: Long,
    val dimensions: Map<String, Any?>,
)
