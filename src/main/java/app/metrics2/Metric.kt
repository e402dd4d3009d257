/*
 * Builds the named numeric measurements that the SDK reports, each optionally tagged with labels.
 * Every factory in the companion fixes a metric name, turns its input into a Double value and,
 * where needed, attaches labels. Durations come in as milliseconds and are turned into seconds by
 * one shared helper.
 */
package app.metrics2

/**
 * As a data class, two metrics are equal when their name, value and labels all match; labels
 * default to an empty map.
 */
data class Metric(
    val name: String,
    val value: Double,
    val labels: Map<String, Any> = emptyMap(),
) {
    companion object Factory {
        /**
         * Divides as Double so sub-second parts are kept, for example 1500 ms becomes 1.5 and 250
         * ms becomes 0.25.
         */
        private fun millisToSeconds(millis: Long) = millis.toDouble() / 1000.0

        fun calculateDeltaQueryLanguageSeconds(
            millis: Long
        ): Metric =
            Metric(
                "sdk_calculate_delta_querylanguage_seconds",
                millisToSeconds(millis),
            )

        fun eventsBatchNoResponseTotal(
            count: Int
        ): Metric =
            Metric(
                "sdk_events_batch_no_response_total",
                count.toDouble(),
            )

        fun eventsBatchSizeTotal(
            count: Int
        ): Metric =
            Metric(
                "sdk_events_batch_size_total",
                count.toDouble(),
            )

        fun eventsQueryLanguageSeconds(
            millis: Long
        ): Metric =
            Metric(
                "sdk_events_querylanguage_seconds",
                millisToSeconds(millis),
            )

        /**
         * The thread label is "ui" when onMainThread is true and "background" otherwise;
         * function_name comes from function.methodName.
         */
        fun functionCallDurationSeconds(
            function: ApiCallName,
            millis: Long,
            onMainThread: Boolean,
        ): Metric =
            Metric(
                "sdk_function_call_duration_seconds",
                millisToSeconds(millis),
                mapOf(
                    "function_name" to function.methodName,
                    "thread" to if (onMainThread) "ui" else "background",
                )
            )

        /**
         * The value is always 1.0, so each call counts one initialisation, split by the
         * connectivity label.
         */
        fun initialisationTotal(online: Boolean): Metric =
            Metric(
                "sdk_initialisation_total",
                1.0,
                mapOf(
                    "connectivity" to if (online) "online" else "offline"
                ),
            )

        /**
         * Tags the duration with a fixed sdk_version label.
         */
        fun initialisationTaskDurationSeconds(taskDurationMillis: Long): Metric =
            Metric(
                "sdk_initialisation_task_duration_seconds",
                millisToSeconds(taskDurationMillis),
                mapOf("sdk_version" to "1.9.0"),
            )

        /**
         * The fraction is passed through unchanged, with no range check.
         */
        fun heapMemoryLimitFractionUsed(fractionUsed: Double): Metric =
            Metric(
                "sdk_heap_memory_limit_fraction_used",
                fractionUsed,
            )

        fun heapMemoryBytesUsed(bytesUsed: Long): Metric =
            Metric(
                "sdk_heap_memory_bytes_used",
                bytesUsed.toDouble(),
            )

        fun queryStatesByteTotal(queryStatesByteTotal: Int): Metric =
            Metric(
                "sdk_query_states_byte_total",
                queryStatesByteTotal.toDouble(),
            )

        /**
         * The name is taken verbatim from the caller; MetricRequestSizeInterceptor passes its
         * header value here, along with the parsed Content-Length.
         */
        fun customMetric(key: String, value: Int): Metric =
            Metric(
                key,
                value.toDouble(),
            )

        fun externalStateQueryLanguageSeconds(millis: Long): Metric =
            Metric(
                "sdk_external_state_querylanguage_seconds",
                millisToSeconds(millis)
            )
    }
}
