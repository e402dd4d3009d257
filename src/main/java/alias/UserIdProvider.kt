package alias

import io.reactivex.Observable

/** The user's id. */
interface UserIdProvider {
    /** The current user id, then each new one. */
    fun observeUserId(): Observable<String>
}
