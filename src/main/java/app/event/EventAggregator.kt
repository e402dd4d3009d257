/*
 * Merges two sources of event batches into events: unprocessed events loaded from the store
 * whenever it reports some, and single events passed to addEvent. Each emitted batch also goes to
 * the debug recorder in a coroutine, so recording never holds up the stream.
 */
package app.event

import app.events.dao.EventStore
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import model.EventEntity
import java.util.concurrent.TimeUnit

class EventAggregator constructor(
    private val eventDao: EventStore,
    private val debugActionRecorder: EventDebugRecorder,
    private val coroutineScope: CoroutineScope
) : EventSink {
    private val subject: PublishSubject<List<EventEntity>> = PublishSubject.create()
    override val events: Observable<List<EventEntity>>

    init {
        // The flag is sampled at most every 500 ms, and switchMapSingle drops a load still running
        // once a newer true flag arrives.
        events = eventDao.hasUnprocessedEvents()
            .throttleLatest(500, TimeUnit.MILLISECONDS, Schedulers.computation())
            // only go on when there are unprocessed events
            .filter { it }
            .switchMapSingle { eventDao.loadUnprocessedEvents() }
            .toObservable()
            .mergeWith(subject)
            .doOnNext {
                coroutineScope.launch {
                    debugActionRecorder.recordTracked(it)
                }
            }
    }

    override fun addEvent(eventEntity: EventEntity) {
        subject.onNext(listOf(eventEntity))
    }
}
