package app.event

import alias.UserIdProvider
import app.errors.pairwise
import app.events.dao.EventStore
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

internal class UserIdMonitor(
    private val userIdStorage: UserIdProvider,
    private val eventDao: EventStore
) {

    /**
     * pairwise needs a previous value, so the first user id alone clears nothing; each later one
     * clears the events of the user before it.
     */
    internal fun monitor(): Completable = userIdStorage.observeUserId().pairwise()
        .map { (previousUser, currentUser) -> previousUser }
        .doOnNext {
            eventDao.deleteByUser(it)
        }
        .subscribeOn(Schedulers.io())
        .ignoreElements()
}
