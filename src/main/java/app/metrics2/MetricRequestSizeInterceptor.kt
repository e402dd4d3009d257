package app.metrics2

import functional.Present
import functional.toMaybe
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor responsible for detecting the `TrackRequestSizeMetric` header, which names a metric for the
 * size of the request body of this call.
 *
 * If this header and a numeric `Content-Length` header are present, a metric with that name and the content length
 * is passed to the [metricTracker], then the tracking header is removed and the request forwarded.
 */
class MetricRequestSizeInterceptor(private val metricTracker: MetricTracker) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // Present only when both headers exist and Content-Length parses as an Int. Non-numeric or
        // over-Int lengths skip the metric.
        val metricNameAndSize =
            originalRequest.header("TrackRequestSizeMetric")
                .toMaybe()
                .flatMap { key ->
                    originalRequest.header("Content-Length")
                        .toMaybe()
                        .flatMap { value -> value.toIntOrNull().toMaybe() }
                        .map { key to it }
                }
        if (metricNameAndSize is Present) {
            val (key, value) = metricNameAndSize.value
            // Recorded before the call proceeds, so it counts even if the request then fails.
            metricTracker.trackMetric(Metric.customMetric(key, value))
            val newRequest = originalRequest
                .newBuilder()
                .headers(originalRequest.headers.newBuilder().removeAll("TrackRequestSizeMetric").build())
                .build()
            return chain.proceed(newRequest)
        } else {
            // Forwarded unchanged, tracking header included.
            return chain.proceed(originalRequest)
        }
    }
}
