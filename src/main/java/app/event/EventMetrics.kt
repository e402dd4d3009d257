package app.event

/**
 * The SDK metrics that the event pipeline and the query-state engine record. The SDK's metrics
 * tracker (app.metrics2) is to implement it with its Metric factories.
 */
interface EventMetrics {
    /** Runs [f], the engine's evaluation of a batch of events, and records how long it took. */
    fun <T> trackEvents(f: () -> T): T

    /** Runs [f], the engine's update to a new script, and records how long it took. */
    fun <T> trackScriptUpdate(f: () -> T): T

    /**
     * The number of events in a batch that the server took.
     */
    fun eventsPublished(count: Int)

    /**
     * The number of events in a batch that failed to publish.
     */
    fun eventsPublishFailed(count: Int)

    fun onlineStatus(online: Boolean)

    /** The length of the stored query states. */
    fun stateSize(size: Int)

    fun updateStats()

    fun flush()
}
