package app.event

import app.deviceid.QueryStateProvider
import app.query.QueryStates
import io.reactivex.Completable
import io.reactivex.Observable
import model.EventEntity

/** Turns the user's segment changes into SegmentEntry and SegmentExit events and keeps the user's segments. */
interface SegmentStateProcessor {
    /** The user's segments: the current pair of user id and segment numbers, then each change. */
    fun segmentStateObservable(): Observable<Pair<String, Set<String>>>

    /**
     * The events of [userId], given as a sequence that is read as it is processed.
     */
    fun processEvents(userId: String, events: Sequence<EventEntity>)

    /**
     * Follows the provider's query states while the returned Completable is subscribed.
     */
    fun process(queryStateProvider: QueryStateProvider): Completable

    fun initialiseWithUser(userId: String, queryState: QueryStates)
}
