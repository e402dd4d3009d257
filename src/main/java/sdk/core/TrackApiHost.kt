/*
 * Supplies the trackApiCall extension, which runs a block through apiTracker under the receiver
 * ApiCallName and returns the block's result; apiTracker defaults to metricTracker.
 */
package sdk.core

import app.metrics2.ApiCallName
import app.metrics2.MetricTracker

internal interface TrackApiHost {
    val apiTracker: MetricTracker get() = metricTracker

    val metricTracker: MetricTracker

    fun <T> ApiCallName.trackApiCall(
        func: () -> T,
    ): T = apiTracker.trackApiCall(this, func)
}
