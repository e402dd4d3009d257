/*
 * Keeps the user id in three places: the persisted repository value, an in-memory field for
 * synchronous reads, and a replaying subject for observers. On construction it loads a stored id
 * or generates and saves a new one. Every later change goes through setUserId, which updates all
 * three.
 */
package alias

import app.errors.MutableValue
import app.logging.Logger
import functional.Absent
import functional.Present
import functional.toMaybe
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

internal class UserIdStore(
    private val repository: MutableValue<String>,
    private val logger: Logger,
    private val userIdGeneratorFunc: () -> String
) : UserIdProvider {

    /**
     * A BehaviorSubject replays the latest id to each new subscriber.
     */
    private val userIdSubject: BehaviorSubject<String> = BehaviorSubject.create()

    /**
     * Init assigns this field on both branches, so getUserId can read it after construction.
     */
    private lateinit var userId: String

    init {
        val current = repository.get().toMaybe()

        when (current) {
            is Absent -> {
                logger.debug { "USER: not found, generating" }

                // Generating goes through setUserId, so the new id is also persisted and emitted.
                generateUserId()
            }
            is Present -> {
                userId = current.value

                userIdSubject.onNext(userId)
            }
        }.let { }
    }

    override fun setUserId(id: String) {
        logger.debug { "USER: update to: $id" }

        repository.set(id)
        userId = id
        userIdSubject.onNext(id)
    }

    override fun observeUserId(): Observable<String> {
        // Setting the same id twice does not notify observers a second time.
        return userIdSubject.distinctUntilChanged()
    }

    override fun getUserId(): String {
        return userId
    }

    fun generateUserId() {
        logger.debug { "USER: new user" }

        setUserId(userIdGeneratorFunc.invoke())
    }
}
