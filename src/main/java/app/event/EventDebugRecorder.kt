package app.event

import model.EventEntity

/**
 * Where the event pipeline records, for the debug overlay, the events it tracked and what the
 * server answered when it published them. The SDK's debug action recorder (debug/) is to implement
 * it, as EventTracked and EventPublished actions.
 */
interface EventDebugRecorder {
    /**
     * The events the pipeline tracked, recorded as one batch.
     */
    suspend fun recordTracked(events: List<EventEntity>)

    /** [error] is null for a batch the server took; [code] is the HTTP status of a refused one. */
    suspend fun recordPublished(events: List<EventEntity>, code: Int?, error: String?)
}
