/*
 * Takes batches of stored events from eventSource, skips events already in flight, pairs each
 * batch with the current user, session and that user's segments, sends it to an engine on the
 * engine's scheduler, then republishes enriched copies on events. setEngine swaps the active
 * engine by disposing the previous subscription and subscribing a new one. On its first call it
 * also starts the write-back that stores each republished batch. processedEventKeys is shared by
 * two synchronized steps: ids are added before tracking and removed after it.
 */
package app.event

import app.deviceid.EngineEventTracker
import app.deviceid.Engine
import app.deviceid.SchedulerProvider
import app.deviceid.QuerySegmentsProvider
import app.errors.logObservableListItems
import app.events.dao.EventStore
import app.logging.Logger
import arrow.core.Tuple4
import com.welredor.android.common.moshi.DateAdapter
import com.welredor.android.engine.model.Event
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.withLatestFrom
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import model.EventEntity

class EventProcessor(
        private val sessionIdProvider: SessionIdProvider,
        private val metricTracker: EventMetrics,
        private val eventSource: Observable<List<EventEntity>>,
        private val eventDao: EventStore,
        private val logger: Logger
) {

    private val eventsSubject = PublishSubject.create<List<EventEntity>>()
    val events: Observable<List<EventEntity>> = eventsSubject

    // Ids of events that are currently being processed, so the same event is not processed twice
    private val processedEventKeys = mutableSetOf<Long>()

    /**
     * Nothing runs until the returned Completable is subscribed, which setEngine does; its only
     * output is the side effect on eventsSubject.
     */
    fun process(
            engineEventTracker: EngineEventTracker,
            engineScheduler: SchedulerProvider,
            querySegmentsProvider: QuerySegmentsProvider
    ): Completable = eventSource
            .compose(engineTransformer(engineEventTracker, engineScheduler, querySegmentsProvider))
            .doOnNext { eventsSubject.onNext(it) }
            .ignoreElements()

    private fun engineTransformer(
            engineEventTracker: EngineEventTracker,
            engineScheduler: SchedulerProvider,
            querySegmentsProvider: QuerySegmentsProvider
    ) = ObservableTransformer<List<EventEntity>, List<EventEntity>> { upstream ->
        buildPipeline(upstream, engineEventTracker, engineScheduler, querySegmentsProvider)
    }

    /**
     * withLatestFrom drops batches that arrive before any session id has been emitted, and the
     * segments lookup waits for the first pair whose user matches, failing if segments completes
     * without one.
     */
    fun buildPipeline(
            upstream: Observable<List<EventEntity>>,
            engineEventTracker: EngineEventTracker,
            engineScheduler: SchedulerProvider,
            querySegmentsProvider: QuerySegmentsProvider
    ):  Observable<List<EventEntity>> = upstream
            .filter { it.isNotEmpty() }
            .map { events ->
                synchronized(processedEventKeys) {
                    // Example: with ids 1 and 2 in flight, a batch of ids 2 and 3 yields only
                    // event 3, and the set becomes 1, 2, 3.
                    val eventsToProcess = events.filter { !processedEventKeys.contains(it.id) }
                    processedEventKeys += events.map { it.id }
                    eventsToProcess
                }
            }
            .logObservableListItems(logger, "Attempting to process events")
            .withLatestFrom(sessionIdProvider.sessionIdObservable())
            .flatMapSingle { (events, sessionIds) ->
                querySegmentsProvider.segments
                        .filter { it.first == sessionIds.userId }
                        .firstOrError()
                        .map { Tuple4(events, sessionIds.userId, sessionIds.sessionId, it.second) }
            }
            .observeOn(engineScheduler.scheduler())
            .doOnNext { (events, _, sessionId) ->
                metricTracker.trackEvents {
                    // Events are built with each stored entity's own userId, since the session's
                    // userId is only copied onto them later.
                    engineEventTracker.trackEvents(events.map { buildEvent(it, sessionId) })
                }
                metricTracker.flush()
            }
            .observeOn(Schedulers.io())
            .map { (events, userId, sessionId, segments) ->
                synchronized(processedEventKeys) {
                    // Once the engine has tracked the batch, its ids are released so they stop
                    // filtering out later batches.
                    processedEventKeys -= events.map { it.id }
                }
                // These copies, carrying the user, session and segments looked up for this batch,
                // are what startWriteBack stores.
                events.map { event ->
                    event.copy(
                            userId = userId,
                            sessionId = sessionId,
                            segments = segments
                    )
                }
            }

    private fun buildEvent(event: EventEntity, sessionId: String) =
        Event(
                event.name,
                event.properties,
                DateAdapter.toDateString(event.time),
                sessionId,
                event.userId)

    /**
     * Current engine's processing subscription, replaced on each setEngine call.
     */
    private var engineSubscription: Disposable? = null
    /**
     * Store write-back subscription, created once and kept across engine changes.
     */
    private var writeBack: Disposable? = null

    /**
     * Sends the events to [engine] from now on, in place of the engine before, and writes the
     * processed events back to the store.
     */
    @Synchronized
    fun setEngine(engine: Engine) {
        // Write-back subscribes before processing starts, because events is a PublishSubject and a
        // batch emitted with no subscriber would never reach the store.
        if (writeBack == null) writeBack = startWriteBack(events, eventDao)
        // Disposing first stops the previous engine's pipeline before the new one subscribes to
        // eventSource.
        engineSubscription?.dispose()
        engineSubscription = process(engine, engine, engine)
            .subscribe({}, { logger.error(it) { "Exception while processing events" } })
    }

    fun startWriteBack(processedEventSource: Observable<List<EventEntity>>, eventDao: EventStore): Disposable {
        return processedEventSource.subscribe({
            // Events in state "EDGE_ONLY" are left out of the update but still appear in the debug
            // log below.
            val processedEvents = it.filter { it.remoteId != "EDGE_ONLY" }
            // Only the filtered batch is stored, while the debug line below names every event in
            // the batch.
            eventDao.updateEvents(processedEvents)
            logger.debug { "Processed events - ${it.joinToString { it.name }}" }
        }, {
            logger.error(it) { "Exception while processing events" }
        })
    }
}
