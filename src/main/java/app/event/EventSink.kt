package app.event

import io.reactivex.Observable
import model.EventEntity

/** Where events enter the pipeline: batches of unprocessed events, and events added directly. */
interface EventSink {
    /**
     * Each emission is one batch of unprocessed events.
     */
    val events: Observable<List<EventEntity>>

    /**
     * Adds a single event outside the batches.
     */
    fun addEvent(eventEntity: EventEntity)
}
