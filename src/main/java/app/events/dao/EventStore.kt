package app.events.dao

import io.reactivex.Flowable
import io.reactivex.Single
import model.EventEntity
import java.util.Date

abstract class EventStore {

    /** Number of stored events, as a stream. */
    abstract fun observeSize(): Flowable<Int>

    /** Number of stored events. */
    abstract fun size(): Int

    /** Number of events waiting to be published, as a stream. */
    abstract fun observePendingCount(): Flowable<Int>

    /**
     * Removes as many of the oldest events as needed so that the store holds at most
     * [capacity] events after the insert, then inserts [event].
     */
    open fun addEvents(capacity: Int, vararg event: EventEntity): List<Long> {
        // A zero or negative result means the store already has room and nothing is removed; with
        // capacity 10, size 9 and 3 new events, 2 of the oldest go first.
        val toDelete = size() + event.size - capacity
        if (toDelete > 0) {
            // Removal runs before the insert, so the freshly inserted events are never among those
            // removed.
            deleteOldest(toDelete)
        }
        return insertEvents(*event)
    }

    /**
     * Trim the store to at most [allowed] events. Never
     * removes events when the store is already within [allowed].
     */
    open fun trimTo(allowed: Int) {
        // Size is read once so the check and the removal count use the same value.
        val currentSize = size()
        if (currentSize > allowed) {
            deleteOldest(currentSize - allowed)
        }
    }

    /** Load the events of the given [userId]. */
    abstract fun loadEvents(userId: String): Single<List<EventEntity>>

    /** Save the given [eventTime] and [remoteId] for the event with [id]. */
    abstract fun saveEvent(id: Long, eventTime: Date, remoteId: String)

    /**
     * Emits true whenever the unprocessed count is above zero, tracking each count update.
     */
    open fun hasUnprocessedEvents(): Flowable<Boolean> {
        return observeUnprocessedCount().map {it > 0}
    }

    abstract fun observePending(): Single<List<EventEntity>>

    abstract fun loadUnprocessedEvents(): Single<List<EventEntity>>

    protected abstract fun insertEvents(vararg events: EventEntity): List<Long>

    /** Delete the events of the given [userId]. */
    abstract fun deleteByUser(userId: String)

    /** Number of events that are not yet processed, as a stream. */
    protected abstract fun observeUnprocessedCount(): Flowable<Int>

    /**
     * Subclasses remove the [count] oldest events; the returned number is not used by the callers
     * here.
     */
    protected abstract fun deleteOldest(count: Int): Int

    /** Updates the given [events] and gives the number of them that the store held. */
    abstract fun updateEvents(events: List<EventEntity>): Int
}
