package app.event

import app.events.dao.EventStore
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import app.logging.Logger
import model.Event2

class EventProcessor(private val logger: Logger) {

    fun start2(processedEventSource: Observable<List<Event2>>, eventDao: EventStore): Disposable {
        return processedEventSource.subscribe({
            // Events in state "EDGE_ONLY" are left out of the count but still appear in the debug
            // log below.
            val processedEvents = it.filter { it.state() != "EDGE_ONLY" }
            eventDao.countMatching(processedEvents)
            logger.debug { "Processed events - ${it.joinToString { it.name() }}" }
        }, {
            // An error ends this subscription; the returned Disposable then has no further effect.
            logger.error(it) { "Exception while processing events" }
        })
    }
}
