package app.event

import io.reactivex.Observable
import model.Event2

/** Where events enter the pipeline: batches of unprocessed events, and events added directly. */
interface EventSink {
    val events: Observable<List<Event2>>

    fun addEvent(eventEntity: Event2)
}
