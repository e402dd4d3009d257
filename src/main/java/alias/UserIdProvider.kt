package alias

import io.reactivex.Observable

/** The user's id. */
interface UserIdProvider {
    /** The current user id, then each new one. */
    fun observeUserId(): Observable<String>

    /**
     * The current id, without waiting for any change.
     */
    fun getUserId(): String

    /** Adopts [id] (one the server assigned) as the user's id and keeps it. */
    fun setUserId(id: String)
}
