/*
 * Holds the metric upload body: one shared context with platform name, client version and
 * dimensions, followed by the metric items reported under it.
 */
package com.welredor.android.metrics.api.models

data class MetricBody(
    val context: MetricContext,
    val metrics: List<MetricItem>,
)

data class MetricContext(
    val platformName: String,
    val clientVersion: String,
    val contextDimensions: Map<String, Any?>,
)

data class MetricItem(
    val name: String,
    val value: Double,
    val attributes: Map<String, Any?>,
    val description: String?,
)
