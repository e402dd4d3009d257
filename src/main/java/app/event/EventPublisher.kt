/*
 * Sends stored events to the tracking API in batches and writes each event's outcome back to the
 * store. publishEvents watches the pending count together with the configuration and waits a
 * debounce delay. Each pass then reads the pending events, skips those already in flight by way of
 * a shared id set, and sends them in chunks, one request per chunk. Replies are paired with their
 * events by position and handed to handlePublishResult, which saves a remote id or status for each
 * event. A failed request instead marks its events invalid or leaves their rows as they were,
 * depending on the error.
 */
package app.event

import app.config.ConfigProvider
import app.errors.isClientError
import app.errors.isSuccessful
import app.errors.logAndMapResult
import app.errors.logSingleErrors
import app.errors.logSingleListItems
import app.events.dao.EventStore
import app.logging.Logger
import app.network.NetworkErrorHandler
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.api.model.TrackBatchEventResponse
import com.welredor.android.event.api.model.TrackEventBody
import functional.Either
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.combineLatest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import model.EventEntity as Event
import retrofit2.HttpException
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Publishes events via [EventApi].
 */
internal class EventPublisher(
    private val api: EventApi,
    private val dao: EventStore,
    private val networkErrorHandler: NetworkErrorHandler,
    private val metricTracker: EventMetrics,
    private val logger: Logger,
    private val configProvider: ConfigProvider,
    private val debugActionRecorder: EventDebugRecorder,
    private val scope: CoroutineScope
) {

    /**
     * Turns stored events into request bodies. A null userId or sessionId throws
     * IllegalStateException; because the call is deferred, this fails only that batch. Segment ids
     * are sent twice: once parsed to Int, with non-numeric ones dropped (["3","x"] gives [3]), and
     * once as the raw strings.
     */
    private fun List<Event>.toTrackEventBodies() = map { event ->
        TrackEventBody(
            checkNotNull(event.userId()) { "userId is null" },
            event.name(),
            event.eventTime(),
            checkNotNull(event.sessionId()) { "sessionId is null" },
            event.viewId(),
            event.segmentIds().mapNotNull { it.toIntOrNull() },
            event.segmentIds(),
            event.properties()
        )
    }

    /**
     * Saves one event's result, using the reply that was zipped with it at the same position in
     * the request.
     */
    private fun handlePublishResult(event: Event, eventResponse: TrackBatchEventResponse) {
        // A Right holds a per-event reply (Result). Its viewId is stored on a success code,
        // "INVALID" on a client error, and "UNPUBLISHED" otherwise, so the remote id column also
        // holds the publish status. A Left holds an error body (Error), and that event is
        // marked invalid.
        when (val response = eventResponse.result) {
            is Either.Right -> {
                val body = response.value
                val eventStatus = when {
                    eventResponse.code.isSuccessful() -> body.viewId
                    eventResponse.code.isClientError() -> "INVALID"
                    else -> "UNPUBLISHED"
                }
                // The stored time is taken from the reply body, not from the local event.
                dao.saveEvent(
                    id = event.id(),
                    eventTime = body.eventTime,
                    remoteId = eventStatus
                )
            }
            is Either.Left -> {
                logger.error {
                    "Error publishing event with name \"${event.name()}\":\n" +
                        response.value.body
                }
                // Keeps the event's local time, since an error reply carries no event time.
                dao.saveEvent(
                    id = event.id(),
                    eventTime = event.eventTime(),
                    remoteId = "INVALID"
                )
            }
        }
    }

    /**
     * Each subscription gets its own sentIds set. Any request error is turned into an empty
     * result, so one failing batch does not end the stream. A new count or configuration value
     * disposes of the running pass through switchMapCompletable and starts a new one.
     */
    internal fun publishEvents(): Completable {
        // used to hold event database ids where the events are being sent so we don't send them twice
        val sentIds = mutableSetOf<Long>()
        // combineLatest emits a (count, config) pair whenever either source changes;
        // distinctUntilChanged drops a pair equal to the previous one.
        return dao.observePendingCount()
            .combineLatest(configProvider.configuration.toFlowable(BackpressureStrategy.LATEST))
            .distinctUntilChanged()
            .debounce { (count, config) ->
                val initialDelay = if (count >= config.eventsFileMaxCount) {
                    // if we have reached the max event count publish immediately
                    0L
                } else {
                    // Example: with a max of 100 and an interval of 30, a count of 40 waits 30
                    // seconds, while a count of 100 or more sends at once.
                    config.publishIntervalSeconds
                }
                // debounce drops a pair whose timer has not finished when a newer pair arrives, so
                // steady writes keep pushing the send back until the count reaches the max.
                Flowable.timer(initialDelay, TimeUnit.SECONDS)
            }
            .filter { (count, _) -> count > 0 } // don't call api if there are no events to be sent
            .switchMapCompletable { (_, config) ->
                dao.observePending()
                    .map {
                        // The set is also changed by the request completion and disposal
                        // callbacks, so every access locks on it.
                        synchronized(sentIds) {
                            // Example: pending ids 1, 2 and 3 with 2 in flight yield events 1 and
                            // 3, and afterwards all three ids are in the set.
                            it.filterNot { event -> sentIds.contains(event.id()) }.also { _ ->
                                sentIds.addAll(it.map { event -> event.id() })
                            }
                        }
                    }
                    .map {
                        // Each pass keeps the configuration that started it, so a config change
                        // only takes effect through a new pass.
                        it to config
                    }
                    .flatMapCompletable { (unsentEvents, configuration) ->
                        Flowable.fromIterable(unsentEvents.chunked(configuration.eventsFileMaxCount))
                            .filter { it.isNotEmpty() }
                            .logSingleListItems(logger, "Attempting to publish events")
                            .flatMap { events ->
                                // Deferred, so that an event that cannot be converted fails
                                // this batch alone, like a failed request.
                                Single.defer { api.trackEvents(false, events.toTrackEventBodies()) }
                                    .doOnEvent { _, _ ->
                                        // release the ids once the request has completed
                                        synchronized(sentIds) {
                                            // doOnEvent runs on both success and error, so the ids
                                            // are freed however the request ends.
                                            sentIds.removeAll(events.map { it.id() })
                                        }
                                        // Counts this batch in eventsPublished whether
                                        // the request succeeded or failed.
                                        metricTracker.eventsPublished(events.size)
                                    }
                                    .doOnDispose {
                                        // A pass that a newer one replaces releases the ids of its
                                        // request still in flight, so the newer pass sends them.
                                        synchronized(sentIds) {
                                            // Without this, a disposed request would keep its ids
                                            // in the set and every later pass would skip those
                                            // events.
                                            sentIds.removeAll(events.map { it.id() })
                                        }
                                    }
                                    .compose(networkErrorHandler.singleErrorHandler(true) { "Error tracking events" })
                                    .logSingleErrors(logger, "publishing events")
                                    .logAndMapResult(logger) {
                                        "Published events with names (${events.map { event -> event.name() }.toSet().joinToString(", ")}) (Accepted: ${it.count { validationStatus -> validationStatus.code == 200 }} / ${it.size})"
                                    }
                                    .doOnError { throwable ->
                                        if (throwable is HttpException && throwable.code().isClientError()) {
                                            // A client error rejects the whole batch: every event
                                            // in it is marked INVALID and none of them are counted
                                            // in eventsPublishFailed.
                                            events.forEach {
                                                dao.saveEvent(
                                                    id = it.id(),
                                                    eventTime = it.eventTime(),
                                                    remoteId = "INVALID"
                                                )
                                            }
                                        } else {
                                            // errors other than network or http errors will not succeed on a later attempt
                                            if (throwable !is IOException && throwable !is HttpException) {
                                                // Such errors include the IllegalStateException
                                                // thrown when a body is built from an event with a
                                                // null userId or sessionId.
                                                events.forEach {
                                                    dao.saveEvent(
                                                        id = it.id(),
                                                        eventTime = it.eventTime(),
                                                        remoteId = "INVALID"
                                                    )
                                                }
                                            }
                                            // Reached for IO errors, for HTTP errors that are not
                                            // client errors, and for other errors. In the first
                                            // two cases the stored rows are left as they were.
                                            metricTracker.eventsPublishFailed(events.size)
                                        }
                                    }
                                    .doOnSuccess {
                                        // The recording runs in the given coroutine scope, so it
                                        // does not hold up the Rx chain.
                                        scope.launch {
                                            debugActionRecorder.recordPublished(
                                                events, null, null
                                            )
                                        }
                                    }
                                    .doOnError { throwable ->
                                        scope.launch {
                                            // The code is null for errors that are not HTTP
                                            // errors, and a missing message is recorded as an
                                            // empty string.
                                            val code = (throwable as? HttpException)?.code()
                                            debugActionRecorder.recordPublished(
                                                events, code, throwable.message ?: ""
                                            )
                                        }
                                    }
                                    .toMaybe()
                                    .onErrorResumeNext { _: Throwable -> Maybe.empty<List<TrackBatchEventResponse>>() }
                                    .flatMapObservable {
                                        // Replies are matched to events by list position, and the
                                        // pairing stops at the shorter of the two lists.
                                        Observables.zip(Observable.fromIterable(events), Observable.fromIterable(it))
                                            .doOnNext { (event, response) -> handlePublishResult(event, response) }
                                    }
                                    .toFlowable(BackpressureStrategy.ERROR)
                            }
                            .ignoreElements()
                    }
            }
    }
}

// The stored event's fields, under the names that the publisher reads them by
private fun Event.id() = id
private fun Event.userId() = userId
private fun Event.name() = name
private fun Event.eventTime() = time
private fun Event.sessionId() = sessionId
/**
 * The stored visitId is read under the name viewId and sent as the body's viewId.
 */
private fun Event.viewId() = visitId
private fun Event.segmentIds() = segments
private fun Event.properties() = properties
