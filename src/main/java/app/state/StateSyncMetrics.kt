package app.state

/**
 * The SDK metrics that the state sync records. The SDK's metrics tracker (app.metrics2) is to
 * implement it with its Metric factories (calculateDeltaQueryLanguageSeconds,
 * externalStateQueryLanguageSeconds).
 */
interface StateSyncMetrics {
    /** Runs [f] and records how long it took as the given [metric]. */
    fun <T> trackTime(f: () -> T, metric: Metric): T

    /**
     * Each constant names one engine step that trackTime records its duration under.
     */
    enum class Metric {
        /** The engine's computation of the delta to send. */
        CalculateDelta,

        /** The engine's merge of the state the server answered. */
        UpdateExternal,
    }
}
