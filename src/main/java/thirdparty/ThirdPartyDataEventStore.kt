/*
 * Persists third-party segment data as local events and tracks the query segments of each user.
 * process feeds a replay-latest subject with an initial user-to-segments pair and then every pair
 * from the provider. storeThirdPartyData reads the current user, session and cache limit once,
 * waits until that subject holds segments for the same user, then writes one event per data
 * provider through the event store on an IO thread. The subject links the two calls: a store for a
 * user waits until process has published segments for that user.
 */
package thirdparty

import android.annotation.SuppressLint
import app.config.ConfigProvider
import context.ClientContextProvider
import app.events.dao.EventStore
import app.deviceid.QuerySegmentsProvider
import model.EventEntity
import app.reporting.ErrorReporter
import app.event.SessionIdProvider
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.Date

/**
 * Implements both the segment-processing and the data-storing roles over one shared segments
 * subject.
 */
class ThirdPartyDataEventStore(
    private val eventDao: EventStore,
    private val sessionIdProvider: SessionIdProvider,
    private val clientContextProvider: ClientContextProvider,
    private val configProvider: ConfigProvider,
    private val errorReporter: ErrorReporter
) : SegmentsProcessor,ThirdPartyDataStore{

    private val thirdPartyDataSubject = PublishSubject.create<Map<String, List<String>>>()
    // Latest query segments, paired with the user id they belong to
    private val segmentsSubject = BehaviorSubject.create<Pair<String,List<String>>>()

    override fun process(
        initialQuerySegments: Pair<String, List<String>>,
        querySegmentsProvider: QuerySegmentsProvider
    ): Completable {
        // Emitted before the provider is subscribed to, so a store waiting on this user can go
        // ahead even if the provider stream is slow or emits nothing.
        segmentsSubject.onNext(initialQuerySegments)
        // The returned Completable does nothing until subscribed; it completes or fails with the
        // provider stream, and the segment values themselves are dropped.
        return querySegmentsProvider.querySegments().doOnNext{
            segmentsSubject.onNext(it)
        }.ignoreElements()
    }

    /**
     * The caller gets no result, and failures reach only the error reporter.
     */
    @SuppressLint("CheckResult")
    override fun storeThirdPartyData(thirdPartyData: Map<String, List<String>>) {
        val userAndSession = sessionIdProvider.observeUserIdAndSessionId()
        val eventsCacheSizeLimit = configProvider.observeConfiguration().map { it.eventsCacheSizeLimit }
        // firstOrError takes the first pair once both sources have emitted, so later user or
        // config changes don't affect this write; if either source completes without emitting, the
        // error goes to the reporter.
        Observables.combineLatest(userAndSession, eventsCacheSizeLimit)
            .firstOrError()
            .flatMap { (userIdAndSessionId, maxEvents) ->
                // Wait for the current user's segments (or none) before persisting the events
                segmentsSubject
                    .filter { it.first == userIdAndSessionId.userId }
                    .map { it.second }
                    .first(emptyList())
                    .map { toSegmentEvents(thirdPartyData) }
                    .flatMap { events ->
                        Single.fromCallable {
                            // maxEvents is the configured events cache size limit, passed with
                            // every event built from this call in a single addEvents call.
                            eventDao.addEvents(maxEvents , *events.toTypedArray())
                        }
                    }
            }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { throwable ->
                    errorReporter.report("Cannot persist third party data event", throwable)
                },
                onSuccess = {}
            )


        thirdPartyDataSubject.onNext(thirdPartyData)
    }

    /**
     * Builds one event per provider entry, so {"a" to [x, y], "b" to []} gives two events, the
     * second with an empty segments list; user and session ids stay null, and each event starts as
     * UNPUBLISHED.
     */
    private fun toSegmentEvents(thirdPartyData: Map<String, List<String>>): List<EventEntity> {
        return thirdPartyData.entries.map {
            EventEntity(
                userId = null,
                type = "ThirdPartySegments",
                arrivalTime = Date(System.currentTimeMillis()),
                sessionId = null,
                viewId = null,
                capabilities = emptyList(),
                properties = mapOf(
                    "data_provider" to it.key,
                    "segments" to it.value,
                    "client" to clientContextProvider.clientContext()
                ),
                status = "UNPUBLISHED"
            )
        }
    }

    companion object

}

/**
 * Private aliases that give the dependencies' members the names used above.
 */
private fun QuerySegmentsProvider.querySegments() = segments

private fun SessionIdProvider.observeUserIdAndSessionId() = sessionIdObservable()

private fun ConfigProvider.observeConfiguration() = configuration

private fun ClientContextProvider.clientContext() = client()

/** An events row under the names that this file gives its columns. */
private fun EventEntity(
    userId: String?,
    type: String,
    arrivalTime: Date,
    sessionId: String?,
    viewId: String?,
    capabilities: List<String>,
    properties: Map<String, Any?>,
    status: String,
) = EventEntity(userId = userId, name = type, time = arrivalTime, sessionId = sessionId, visitId = viewId, segments = capabilities, properties = properties, remoteId = status)
