package app.event

import app.events.dao.EventStore
import debug.DebugActionRecorder
import debug.EventTracked
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.b_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import model.Event2
import java.util.concurrent.TimeUnit

class EventAggregator constructor(
    private val eventDao: EventStore,
    private val debugActionRecorder: DebugActionRecorder,
    private val coroutineScope: CoroutineScope
) : EventSink {
    private val subject: b_2<List<Event2>> = b_2.e()
    override val events: Observable<List<Event2>>

    init {
        // Emissions from the store are throttled to one per 500 ms and merged with directly added
        // events.
        events = eventDao.hasUnprocessedEvents()
            .d(500, TimeUnit.MILLISECONDS, Schedulers.a())
            // only go on when there are unprocessed events
            .p { it }
            .w { eventDao.observeAllEvents() }
            .T()
            .mergeWith(subject)
            .doOnNext {
                // Recording runs in a launched coroutine so the stream never waits on it.
                coroutineScope.launch {
                    debugActionRecorder.record(it.map { t -> EventTracked.create(t) })
                }
            }
    }

    override fun addEvent(eventEntity: Event2) {
        // Each added event is emitted alone as a one-element list.
        subject.onNext(listOf(eventEntity))
    }
}
