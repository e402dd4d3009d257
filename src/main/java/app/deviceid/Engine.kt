/*
 * Runs a query script on the current user's events and data, and publishes the resulting query
 * states. The script is a JSON project definition, which loadScript turns into a StateManager.
 * Each @Synchronized entry point follows the same steps: it changes the environment (session id,
 * first- and third-party segments, lookalike models) or the user's state, runs the manager, logs
 * any query errors through check, and publishes a snapshot with the user id. Until loadScript or
 * updateScript has made a manager, the update methods only republish the unchanged state. Nothing
 * is published before updateUser or updateScript sets a user id.
 */
package app.deviceid

import app.event.UserIdAndSessionId
import app.logging.Logger
import app.query.ExternalState
import app.query.MutableEnvironment
import app.query.PartialEnvironment
import app.query.ProjectDefinition
import app.query.QueryStates
import app.query.StateManager
import app.query.UserState
import app.runtime.PropertyObject
import app.runtime.QueryContext
import app.runtime.ValueConverter
import com.welredor.android.common.moshi.DateAdapter
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import kotlinx.serialization.json.Json
import model.EventEntity

/**
 * Runs the workspace's query script, a project definition, in the query engine (StateManager)
 * for the current user: tracked events, the user, the session and the data (first-party segments,
 * third-party segments, lookalike models) update the user's query states, which it publishes with
 * the user's segments, the active queries. It is called on its [scheduler] only.
 */
class Engine(
    private val logger: Logger,
    private val currentTimeFunc: () -> Long,
    private val scheduler: Scheduler = Schedulers.single(),
) : StateSyncEngine, EngineEventTracker, QueryStateProvider, QuerySegmentsProvider, SchedulerProvider {

    /**
     * A BehaviorSubject replays the latest user-and-states pair to each new subscriber, and
     * publish is the only place that feeds it; queryStateObservable hides the subject so callers
     * cannot push into it.
     */
    private val queryStates = BehaviorSubject.create<Pair<String, QueryStates>>()
    /**
     * Null until a script loads; run and update then leave userState as it is, and trackEvents
     * returns before publishing.
     */
    private var stateManager: StateManager<Any?>? = null
    private var userId: String? = null
    /**
     * Kept from updateScript and from the last tracked event, and handed to runQueries by run.
     */
    private var sessionId = ""
    /**
     * Each update copies this with new fields; the segments function reads the old copy to mark
     * segments that have left.
     */
    private var environment = PartialEnvironment()
    private var userState = newUser(QueryStates.empty(), emptyMap())

    /**
     * Every published snapshot becomes its sorted active keys, so active keys {b, a} are emitted
     * as [a, b].
     */
    override val segments: Observable<Pair<String, List<String>>> =
        queryStates.map { (userId, states) -> userId to states.activeKeys.sorted() }

    override fun queryStateObservable(): Observable<Pair<String, QueryStates>> = queryStates.hide()

    override fun scheduler(): Scheduler = scheduler

    @Synchronized
    fun loadScript(script: String) {
        // Unknown fields in the script are ignored; if decoding throws, the previous manager
        // stays.
        stateManager = StateManager.create(json.decodeFromString(ProjectDefinition.serializer(), script), AnyValues)
    }

    @Synchronized
    override fun updateUser(
        userId: String,
        isNewUser: Boolean,
        externalState: String,
        thirdPartyData: Map<String, List<String>>,
        lookalikeData: LookalikeData,
        isOnline: Boolean,
    ) {
        this.userId = userId
        // The lists under every third-party key are flattened into one "3p" party.
        environment = environment.copy(segments = segments("3p", thirdPartyData.values.flatten()), lookalikeModels = lookalikeData.models())
        // Only a new user's state is rebuilt, from empty states and then the server's external
        // state; for a returning user the current state is kept and only the environment changes.
        if (isNewUser) {
            // A new user starts from the state the server keeps for it
            userState = run(newUser(QueryStates.empty(), emptyMap()), emptyList())
            if (externalState.isNotEmpty()) {
                // Only the merged user state is kept; the merged string that the manager also
                // returns is dropped.
                stateManager?.let { userState = it.mergeSerializedState(userState, externalState).first.userState }
            }
        }
        update(environment)
    }

    @Synchronized
    override fun updateScript(
        script: String,
        session: UserIdAndSessionId,
        events: List<Event>,
        thirdPartyData: Map<String, List<String>>,
        lookalikeData: LookalikeData,
    ) {
        // The new manager has to exist before run, so that run evaluates with the new script.
        loadScript(script)
        userId = session.userId
        sessionId = session.sessionId
        environment = environment.copy(
            sessionId = sessionId, segments = segments("3p", thirdPartyData.values.flatten()), lookalikeModels = lookalikeData.models(),
        )
        // The queries that the script changed start again over the user's events; the others keep their state
        userState = run(newUser(userState.toSnapshot(), userState.externalState), events.map(::EventContext))
        update(environment)
    }

    @Synchronized
    override fun updateData(
        thirdPartyData: Map<String, List<String>>,
        lookalikeData: LookalikeData,
        userSegments: Pair<String, Set<String>>,
    ) {
        // Both parties are kept, since "1p" and "3p" are different keys of the merged map.
        environment = environment.copy(
            segments = segments("1p", userSegments.second) + segments("3p", thirdPartyData.values.flatten()),
            lookalikeModels = lookalikeData.models(),
        )
        update(environment)
    }

    @Synchronized
    override fun trackEvents(events: List<Event>) {
        // An empty batch, or a last event without a session id, keeps the current session id.
        events.lastOrNull()?.sessionId?.let { sessionId = it }
        // Set even when there is no manager and the method returns on the next line.
        userState.effects.sessionId = sessionId
        val manager = stateManager ?: return
        userState = check(manager.runEvaluations(userState, events.map(::EventContext)))
        publish()
    }

    @Synchronized
    override fun getStateWithOverrides(state: String): String {
        // With no manager, the given state is returned untouched.
        val manager = stateManager ?: return state
        val (result, mergedState) = manager.mergeSerializedState(userState, state)
        userState = result.userState
        // An empty environment runs the merged state through processEvent without new data, then
        // publishes.
        update(PartialEnvironment())
        return mergedState
    }

    @Synchronized
    override fun getDeltaFromQueryState(queryState: QueryStates, lastSentState: QueryStates): String =
        stateManager?.encodeMergedState(queryState, lastSentState) ?: "{}"

    private fun newUser(states: QueryStates, externalState: ExternalState) =
        UserState.create(states, externalState, MutableEnvironment.create(currentTimeFunc))

    private fun run(state: UserState, contexts: List<QueryContext<Any?>>): UserState =
        stateManager?.let { check(it.runQueries(state, sessionId, contexts)) } ?: state

    // Starting the queries resets the environment, so the session and the data are given again
    private fun update(environment: PartialEnvironment) {
        stateManager?.let { userState = check(it.processEvent(userState, environment)) }
        publish()
    }

    private fun check(result: StateManager.Result): UserState {
        // Errors are only logged; the result's user state is used all the same.
        if (result.errors.isNotEmpty()) logger.warn { "Query errors: ${result.errors}" }
        return result.userState
    }

    private fun publish() {
        // Nothing is emitted while userId is still null.
        userId?.let { queryStates.onNext(it to userState.toSnapshot()) }
    }

    /** A party's segments, each one in (true) or out (false) as the environment takes them. */
    private fun segments(party: String, segments: Collection<String>): Map<String, Map<String, Boolean>> {
        // Previous members of this party become false, then the current ones are set true over
        // them: previous {a, b} and new [b, c] give {a=false, b=true, c=true}. This reads the
        // environment field before the caller's copy is assigned, so "previous" is the old state.
        val previous = environment.segments?.get(party).orEmpty().mapValues { false }
        return mapOf(party to previous + segments.associateWith { true })
    }

    /** An event with its time as the "time" property, which the time windows of the queries read. */
    private class EventContext(event: Event) : QueryContext<Any?> {
        /**
         * The properties come after "time" in the map sum, so an event property named "time"
         * replaces the parsed date.
         */
        private val values = mapOf("time" to DateAdapter.fromJson(event.dateString).time) + event.properties

        override val name = event.name

        /**
         * A null path reads the whole property map.
         */
        override fun lookup(path: List<String>?): Any? = AnyValues.getValue(values, path.orEmpty())

        override fun lookupAll(path: List<String>?): Any? = AnyValues.gather(values, path.orEmpty())
    }

    /** The engine's values: the maps, lists, numbers, strings and booleans of the event properties. */
    private object AnyValues : ValueConverter<Any?> {
        /**
         * Each conversion gives null when the value has another type, for example a String passed
         * to asDouble.
         */
        override fun asDouble(value: Any?) = (value as? Number)?.toDouble()
        override fun asLong(value: Any?) = (value as? Number)?.toLong()
        override fun asString(value: Any?) = value as? String
        override fun asBoolean(value: Any?) = value as? Boolean
        override fun size(value: Any?) = (value as? List<*>)?.size
        override fun get(value: Any?, index: Int) = (value as? List<*>)?.getOrNull(index)
        /**
         * Walks nested maps one key at a time: {"a":{"b":1}} with path [a, b] gives 1. A non-map
         * at any step gives null.
         */
        override fun getValue(value: Any?, path: List<String>): Any? = path.fold(value) { v, key -> (v as? Map<*, *>)?.get(key) }

        override fun asPropertyObject(value: Any?) = (value as? Map<*, *>)?.let { map ->
            object : PropertyObject<Any?> {
                override fun getValue(path: List<String>) = getValue(map, path)
                override fun get(path: List<String>) = gather(map, path)
            }
        }

        fun gather(value: Any?, path: List<String>): Any? = when {
            path.isEmpty() -> value
            // Lists are gathered item by item and flattened one level: [{"x":1},{"x":[2,3]}] with
            // path [x] gives [1, 2, 3]. An item that lacks the key adds null.
            value is List<*> -> value.flatMap { item -> gather(item, path).let { it as? List<*> ?: listOf(it) } }
            else -> gather((value as? Map<*, *>)?.get(path.first()), path.drop(1))
        }
    }

    private companion object {
        /**
         * Shared by every instance for decoding scripts.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}

/** A stored event as the engine takes it. */
internal fun EventEntity.toEvent() = Event(name, properties, DateAdapter.toDateString(time), sessionId, userId)
