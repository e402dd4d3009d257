/*
 * Tracks which numbered segments a user belongs to and records each change as an entry or exit
 * event. process pairs every query-state update with the latest session and cache-size limit, and
 * keeps only updates whose user matches the session's user. For each kept update it compares the
 * active query keys with the held segments, builds exit and entry events, applies them through
 * processEvents and stores them in eventDao. processEvents and initialiseWithUser are synchronized
 * and share currentUserId and segments. Every state change is pushed to a BehaviorSubject, so new
 * subscribers get the last user and segment set.
 */
package app.event

import app.config.ConfigProvider
import context.ClientContextProvider
import app.deviceid.QueryStateProvider
import app.events.dao.EventStore
import model.EventEntity
import app.logging.Logger
import app.query.QueryStates
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.Date

internal class SegmentEventProcessor(
    private val eventDao: EventStore,
    private val sessionIdProvider: SessionIdProvider,
    private val clientContextProvider: ClientContextProvider,
    private val configProvider: ConfigProvider,
    private val logger: Logger
) : SegmentStateProcessor {

    /**
     * Replays the most recent (user, segment strings) pair to each new subscriber; it emits
     * nothing before the first setSegmentState call.
     */
    private val segmentStateRelay: BehaviorSubject<Pair<String, Set<String>>> =  BehaviorSubject.create()
    // User for whom the segment state was last set
    private var currentUserId: String? = null
    /**
     * Segment numbers held for currentUserId; the whole set is replaced on each change and never
     * mutated in place.
     */
    private var segments: Set<Int> = emptySet()

    override fun segmentStateObservable(): Observable<Pair<String, Set<String>>> = segmentStateRelay.hide()

    @Synchronized
    override fun processEvents(userId: String, events: Sequence<EventEntity>) {
        // events is a Sequence, so each count() iterates it, and a mapped sequence rebuilds its
        // elements on every pass.
        logger.debug { "SegmentEventProcessor::processEvents($userId) - ${events.count()}"}
        // Nothing to apply when the same user has no events
        if (userId == currentUserId && events.count() == 0) return

        // Sorting by time makes the latest change win: an Entry for 5 at t1 followed by an Exit
        // for 5 at t2 leaves 5 out. Events with other names or an unusable segment_number are
        // dropped.
        val segmentChanges = events.sortedBy { it.time }
            .mapNotNull { event ->
                when (event.name) {
                    SEGMENT_ENTRY -> toSegmentChange(event, true)
                    SEGMENT_EXIT -> toSegmentChange(event, false)
                    else -> null
                }
            }
        logger.debug { "SegmentEventProcessor::processEvents - entries: ${segmentChanges.filter { it.second }.map { it.first }.toList()}" }
        logger.debug { "SegmentEventProcessor::processEvents - exits: ${segmentChanges.filterNot { it.second }.map { it.first }.toList()}" }
        // A different user starts from an empty set, so the previous user's segments are never
        // carried over to them.
        val segmentState = if(userId != currentUserId) emptySet() else segments
        val newSegments = applySegmentChanges(segmentState, segmentChanges)
        setSegmentState(userId, newSegments)
    }

    /**
     * Nothing runs until the returned Completable is subscribed, and withLatestFrom drops query
     * states that arrive before both the session id and config have emitted.
     */
    override fun process(queryStateProvider: QueryStateProvider): Completable =
        queryStateProvider.queryStateObservable()
            .withLatestFrom(
                sessionIdProvider.sessionIdObservable(),
                configProvider.configuration.map { it.eventsCacheSizeLimit },
                Function3 { userIdAndQueryStates: Pair<String, QueryStates>, userIdAndSessionId: UserIdAndSessionId, eventsCacheSizeLimit: Int ->
                    Triple(userIdAndSessionId, userIdAndQueryStates, eventsCacheSizeLimit)
                }
            )
            .filter { it.first.userId == it.second.first }
            .map { Triple(it.first, it.second.second, it.third) }
            .subscribeOn(Schedulers.io())
            .timestamp()
            .doOnNext {
                // The millisecond timestamp from timestamp() becomes the date of every event built
                // for this emission.
                val timestamp = it.time()
                val queryState = it.value().second
                val events = buildEvents(queryState, timestamp)
                val cacheSizeLimit = it.value().third
                // State is updated from the same events before they are stored; both steps re-run
                // the lazy sequence.
                processEvents(it.value().first.userId, events)
                // An empty result skips the DAO call entirely.
                events.toList().toTypedArray()
                    .takeIf { array -> array.isNotEmpty() }
                    ?.let { arrayOfNoNullEvents ->
                        eventDao.addEvents(cacheSizeLimit, *arrayOfNoNullEvents)
                    }

            }
            .ignoreElements()

    @Synchronized
    override fun initialiseWithUser(userId: String, queryState: QueryStates) {
        logger.debug { "SegmentEventProcessor::initialiseWithUser($userId)"}
        // Non-numeric keys are discarded, e.g. active keys "3", "x", "7" give {3, 7}; this
        // replaces state even for the same user.
        val activeIds = queryState.activeKeys.mapNotNull { it.toIntOrNull() }.toList()
        setSegmentState(userId, activeIds.toSet())
    }

    private fun buildEvents(queryState: QueryStates, timestamp: Long): Sequence<EventEntity> {
        val date = Date(timestamp)

        logger.debug { "SegmentEventProcessor::queryState $queryState" }
        val queryIds = queryState.activeKeys.mapNotNull { it.toIntOrNull() }.toList()
        logger.debug { "SegmentEventProcessor::mapQueryStatesToSet: $queryIds" }
        // A held segment that is no longer a key in states is not treated as current, so it yields
        // no exit event.
        val currentSegments = segments.filter { queryState.states.containsKey(it.toString()) }
        logger.debug { "SegmentEventProcessor::mapToEventEntities - current segments: $currentSegments" }
        // Example: held {1, 2}, state keys {1, 2, 4}, active {2, 4} gives current [1, 2], entries
        // {4} and exits {1}.
        val newEntries = queryIds.toSet()
            .subtract(currentSegments)
            .asSequence()
            .map { SEGMENT_ENTRY to it }
        val newExits = currentSegments.toSet()
            .subtract(queryIds)
            .asSequence()
            .map { SEGMENT_EXIT to it }
        logger.debug { "SegmentEventProcessor::mapToEventEntities - new entries: ${newEntries.map { it.second }.toList()}" }
        logger.debug { "SegmentEventProcessor::mapToEventEntities - new exits: ${newExits.map { it.second }.toList()}" }

        // Exits come before entries; all events share one date, and the stable sort in
        // processEvents keeps this order.
        return sequenceOf(newExits, newEntries)
            .flatMap {
                // userId and sessionId stay null; each event carries the full sorted list of
                // active ids as strings.
                it.map { (action, number) ->
                    EventEntity(
                        userId = null,
                        name = action,
                        time = date,
                        sessionId = null,
                        visitId = clientContextProvider.viewId(),
                        segments = queryIds.sorted().map { it.toString() },
                        properties = mapOf(
                            SEGMENT_NUMBER to number,
                            "client" to clientContextProvider.client()
                        ),
                        remoteId = "UNPUBLISHED"
                    )
                }
            }
    }

    private fun toSegmentChange(
        event: EventEntity,
        entry: Boolean
    ): Pair<Int, Boolean>? {

        // A Double is truncated, e.g. 5.0 becomes 5; a missing key or any other type returns null
        // and the event is skipped.
        val segment = when (val rawSegment = event.properties[SEGMENT_NUMBER]) {
            is Double -> rawSegment.toInt()
            is Int -> rawSegment
            else -> return null
        }

        return ((segment) to entry)
    }

    /**
     * Folds over a mutable copy, so the caller's set is left untouched; removing an absent segment
     * does nothing.
     */
    private fun applySegmentChanges(
        segments: Set<Int>,
        changes: Sequence<Pair<Int, Boolean>>
    ): Set<Int> = changes
        .fold(segments.toMutableSet()) { updated, change ->
            val (segment, inSegment) = change
            if (inSegment) updated.add(segment)
            else updated.remove(segment)
            updated
        }
        .toSet()

    /**
     * Callers hold the lock; it emits even when the set is unchanged, e.g. {3, 7} is sent as
     * (userId, {"3", "7"}).
     */
    private fun setSegmentState(userId: String, newSegments: Set<Int>) {
        currentUserId = userId
        logger.debug { "SegmentEventProcessor::setSegmentState($userId) - old size: ${segments.size}, new size: ${newSegments.size}" }
        logger.debug { "SegmentEventProcessor::setSegmentState - old segments: $segments" }
        logger.debug { "SegmentEventProcessor::setSegmentState - new segments: $newSegments" }
        segments = newSegments
        segmentStateRelay.onNext(userId to newSegments.map(Int::toString).toSet())
    }

    companion object {
        /**
         * These names are written by buildEvents and matched by processEvents, so both sides rely
         * on the same values.
         */
        private const val SEGMENT_ENTRY = "SegmentEntry"
        private const val SEGMENT_EXIT = "SegmentExit"
        private const val SEGMENT_NUMBER = "segment_number"
    }
}
