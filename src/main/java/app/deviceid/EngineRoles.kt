package app.deviceid

import app.event.UserIdAndSessionId
import app.query.QueryStates
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler

/** The engine as the state sync and the state engine drive it. */
interface StateSyncEngine {
    /** The third-party data, lookalikes or the user's segments changed. */
    fun updateData(
        thirdPartyData: Map<String, List<String>>,
        lookalikeData: LookalikeData,
        userSegments: Pair<String, Set<String>>,
    )

    /** A session started; [isNewUser] when its user is not the previous session's. */
    fun updateUser(
        userId: String,
        isNewUser: Boolean,
        externalState: String,
        thirdPartyData: Map<String, List<String>>,
        lookalikeData: LookalikeData,
        isOnline: Boolean,
    )

    /** A new script: its queries are run again over the user's stored [events]. */
    fun updateScript(
        script: String,
        session: UserIdAndSessionId,
        events: List<Event>,
        thirdPartyData: Map<String, List<String>>,
        lookalikeData: LookalikeData,
    )

    /** Merges the server's [state] into the user's and gives the merged external state. */
    fun getStateWithOverrides(state: String): String

    /** What [queryState] holds beyond [lastSentState], as the state sync sends it ("{}" for nothing). */
    fun getDeltaFromQueryState(queryState: QueryStates, lastSentState: QueryStates): String
}

/** The one thread that the engine is called on. */
interface SchedulerProvider {
    fun scheduler(): Scheduler
}

/** The user's query states: the current pair of user id and states, then each change. */
interface QueryStateProvider {
    fun queryStateObservable(): Observable<Pair<String, QueryStates>>
}

/** The user's segments (the active queries): the current pair of user id and segments, then each change. */
interface QuerySegmentsProvider {
    val segments: Observable<Pair<String, List<String>>>
}

interface EngineEventTracker {
    /**
     * In Engine, the last event's session id, when present, becomes the engine's session.
     */
    fun trackEvents(events: List<Event>)
}

/**
 * Where the device id is read.
 */
interface DeviceIdSource {
    val deviceId: DeviceId
}

/** The workspace's query script. */
interface ScriptSource {
    /** The latest script, then each new one. */
    fun script(): Observable<String>

    fun run(): Completable
}

/** Runs the engine for the current user and gives the user's query states. */
interface StateEngine {
    /**
     * The current pair of user id and query states, then each change.
     */
    fun getQueryStates(): Observable<Pair<String, QueryStates>>

    fun run(): Completable
}
