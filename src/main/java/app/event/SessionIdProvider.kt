package app.event

import io.reactivex.Completable
import io.reactivex.Observable

/** The user and session ids in force: the current pair, then each change. */
interface SessionEventsProvider {
    fun sessionIdObservable(): Observable<UserIdAndSessionId>
}

/** Keeps the session id: [run] rotates it, [onActivity] marks user activity. */
interface SessionIdProvider : SessionEventsProvider {
    /**
     * Marks user activity.
     */
    fun onActivity()

    /**
     * Rotates the session id while it is subscribed.
     */
    fun run(): Completable
}
