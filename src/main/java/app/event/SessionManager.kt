/*
 * Keeps a session id per user and renews it when the user changes, when the last activity is
 * already older than the configured timeout, and after any stretch of that timeout with no
 * activity. onActivity stamps the time and signals run's chain, which restarts its timer from that
 * stamp. Each refresh persists the id and timestamp, and construction reloads them; each distinct
 * user and session pair goes to a BehaviorSubject.
 */
package app.event

import alias.UserIdProvider
import app.config.ConfigProvider
import app.errors.MutableValue
import app.errors.zipWithIndex
import app.logging.Logger
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

internal class SessionManager(
    private val lastActivityTimestampRepository: MutableValue<String>,
    private val sessionIdRepository: MutableValue<String>,
    private val userIdProvider: UserIdProvider,
    private val configProvider: ConfigProvider,
    private val logger: Logger,
    private val sessionIdFunc: () -> String,
    private val currentTimeFunc: () -> Long
) : SessionIdProvider, SessionEventsProvider {

    private val sessionSubject = BehaviorSubject.create<UserIdAndSessionId>()

    /**
     * The value is stored as text; a missing value gives 0, so with a real clock the first timeout
     * check in run finds the session expired.
     */
    private var lastActivityTimestamp: Long = lastActivityTimestampRepository.get()
        ?.toLong()
        ?: 0L

    private var sessionId: String = sessionIdRepository.get()
        ?: ""

    private val activitySignal = PublishSubject.create<Any>()

    override fun sessionIdObservable(): Observable<UserIdAndSessionId> = sessionSubject

    @Synchronized override fun onActivity() {
        // If signal called before run() is running ignore signal
        if (sessionId == "") {
            return
        }

        // The time is stamped before signalling because the map in run reads this field when the
        // signal arrives and restarts the timer from it.
        lastActivityTimestamp = currentTimeFunc()
        activitySignal.onNext(true)
    }

    override fun run(): Completable {
        // The first user id (index 0) keeps the stored session; only later ids refresh it.
        return userIdProvider.observeUserId()
            .zipWithIndex { _, index ->
                // Refresh the session id when the user id changes
                if (index > 0) {
                    logger.debug { "SESSION: Refresh session id - user change" }
                    refreshSession()
                }
            }
            .switchMap { userId ->

                activitySignal
                    .startWith(true)
                    .map {
                        Pair(userId, lastActivityTimestamp)
                    }
            }
            .switchMap {
                val (userId, lastActiveTimestamp) = it

                // Only a change in the timeout value restarts the timers below; configuration
                // emissions with the same timeout are dropped.
                configProvider.configuration
                    .map { configuration ->
                        // sessionTimeout from the config is in seconds
                        val sessionTimeout = configuration.sessionTimeoutInSeconds * 1000L
                        Triple(userId, lastActiveTimestamp, sessionTimeout)
                    }
                    .distinctUntilChanged { (_, _, timeout1), (_, _, timeout2) ->
                        timeout1 == timeout2
                    }
            }
            .switchMap { (userId, lastActiveTimestamp, sessionTimeout) ->

                val activityTimeout = lastActiveTimestamp + sessionTimeout - currentTimeFunc()

                // Example: last activity 1,000,000 ms, a timeout of 1800 s (1,800,000 ms) and now
                // 2,000,000 give 800,000, so the first refresh comes after 800 s. With now
                // 3,000,000 the result is -200,000, so the id is refreshed at once and the next
                // refresh follows after a full timeout.
                val delayFirstRefresh = if (activityTimeout <= 0) {
                    logger.debug { "SESSION: Refresh session id - expired" }
                    refreshSession()
                    sessionTimeout
                } else {
                    activityTimeout
                }

                // startWith emits the current id at once, and the following map reads the field
                // after each tick's refresh, so every pair carries the newest id.
                Observable.interval(delayFirstRefresh, sessionTimeout, TimeUnit.MILLISECONDS)
                    .map {
                        logger.debug { "SESSION: Refresh session id - activity timeout" }
                        refreshSession()
                    }
                    .startWith(sessionId)
                    .map { UserIdAndSessionId(userId, sessionId) }
            }
            .distinctUntilChanged()
            .doOnNext {
                sessionSubject.onNext(it)
            }.ignoreElements()
    }

    /**
     * Both values are persisted so that a new instance resumes this session from the repositories.
     */
    private fun refreshSession(): String {

        lastActivityTimestamp = currentTimeFunc()
        val sessionId = sessionIdFunc()
        this.sessionId = sessionId

        lastActivityTimestampRepository.set(lastActivityTimestamp.toString())
        sessionIdRepository.set(sessionId)

        logger.debug { "SESSION: session id is: $sessionId" }

        return sessionId
    }
}
