/*
 * Implements the state manager on top of one QueryEngine built from the parsed queries, the event
 * segment dependencies, the value converter and the checksum map. The query-running methods call
 * the engine through runSafely, which turns thrown errors into messages and folds the returned
 * query states into a copy of the user state. External state travels as JSON keyed first by query
 * key and then by checksum. mergeSerializedState reads that JSON and joins it with the current
 * state, while encodeMergedState writes out what is new compared with states sent earlier.
 */
package app.query

import app.json.commands.CrdtState
import app.json.commands.PrimitiveSerializer
import app.json.commands.ValueMerger
import app.runtime.QueryContext
import app.runtime.ValueConverter
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * checksums maps each query key to the metadata value that tags its serialized state, and its keys
 * also supply segmentKeys.
 */
internal class StateManagerImpl<P>(
    queries: Map<String, QueryDefinition<P>>,
    eventSegments: Map<String, List<String>>,
    valueConverter: ValueConverter<P>,
    private val checksums: Map<String, String>,
) : StateManager<P> {
    /**
     * The same merger instance is handed to the engine and used directly by mergeSerializedState
     * and encodeMergedState.
     */
    private val merger = ValueMerger.create()
    private val processor =
        QueryEngine(
            queries = queries,
            checksums = checksums,
            dependencies = eventSegments,
            numberConverter = valueConverter,
            valueMerger = merger,
        )

    override val segmentKeys: Set<String>
        get() = checksums.keys

    /**
     * Only sessionId is set in the partial environment, and every other environment field stays
     * null.
     */
    override fun runQueries(
        userState: UserState,
        sessionId: String,
        contexts: List<QueryContext<P>>,
    ): StateManager.Result =
        runSafely(userState) {
            processor.process(
                states = userState.queryStates,
                ext = userState.externalState,
                env = userState.effects,
                input =
                    PartialEnvironment(
                        sessionId = sessionId,
                    ),
                entries = contexts,
            )
        }

    override fun runEvaluations(
        userState: UserState,
        contexts: List<QueryContext<P>>,
    ): StateManager.Result =
        runSafely(userState) {
            processor.processBatch(
                states = userState.queryStates,
                ext = userState.externalState,
                env = userState.effects,
                entries = contexts,
            )
        }

    override fun processEvent(
        userState: UserState,
        environment: PartialEnvironment,
    ): StateManager.Result =
        runSafely(userState) {
            // Data-class equality: when every field is null, only the external state is recomputed
            // and no activation callback is built.
            if (environment == PartialEnvironment()) {
                processor.updateExternalState(
                    states = userState.queryStates,
                    ext = userState.externalState,
                    env = userState.effects,
                )
            } else {
                processor.updateEnvironment(
                    states = userState.queryStates,
                    ext = userState.externalState,
                    env = userState.effects,
                    input = environment,
                    callback = newActivationCallback(userState),
                )
            }
        }

    override fun mergeSerializedState(
        userState: UserState,
        serializedState: String,
    ): Pair<StateManager.Result, String> {
        // Parse incoming serialized state
        val incomingStates: Map<String, Map<String, CrdtState>?> =
            if (serializedState == "null") {
                emptyMap()
            } else {
                // Decoding errors are not caught here. Example: {"a": {"x": s, "y": t}, "b": null}
                // with checksums {a to "x"} keeps only a to s, so unknown keys, null entries and
                // other checksums are dropped.
                Json.decodeFromString<Map<String, Map<String, CrdtState>?>>(serializedState)
            }

        // Keep, for each known key, the state stored under its metadata value
        val incomingExternalState =
            incomingStates.mapNotNull { (key, value) ->
                checksums[key]?.let { checksum -> value?.get(checksum)?.let { key to it } }
            }.toMap()

        // Merge current and incoming external state
        val mergedExternalState = MapUtils.mergeMaps(userState.externalState, incomingExternalState)
        // Join failures are collected here instead of being thrown, so one bad key does not stop
        // the other keys.
        val mergedErrors = mutableListOf<String>()

        // Join with existing external state
        val collectedExternalState =
            mergedExternalState.mapValues { (key, newState) ->
                userState.externalState[key]?.let {
                    // Keys already held are joined again with their old value, while keys that
                    // arrive only in the incoming state keep the merged value as is.
                    try {
                        merger.mergeIntersective(newState, it)
                    } catch (e: Throwable) {
                        // On failure the previous state for that key is kept, and the message
                        // records both values.
                        mergedErrors.add("Failed to join external state. Had $it, received $newState. $e")
                        it
                    }
                } ?: newState
            }

        val newUserState =
            userState.copy(
                externalState = collectedExternalState,
            )

        val result = StateManager.Result(newUserState, mergedErrors)
        // The returned JSON maps each key directly to its state, without the checksum layer that
        // the input had.
        return result to Json.encodeToString(collectedExternalState.mapValues { PrimitiveSerializer.toJson(it.value) })
    }

    override fun encodeMergedState(
        initialState: QueryStates,
        updatedState: QueryStates,
    ): String {
        // A state that is missing from updatedState or stored under another checksum is sent
        // whole; otherwise only the subtractive merge result is sent.
        fun mergeState(prev: QueryState, next: QueryState?, checksum: String): CrdtState {
            return when {
                next != null && next.checksum == checksum -> merger.mergeSubtractive(prev.state, next.state)
                else -> prev.state
            }
        }

        // Only keys present in both the initial states and the metadata mapping appear, and states
        // that are empty are omitted. Example: initial states {a, b}, mapping {a to
        // "x"}, merged a not unbounded gives {"a": {"x": state}}.
        val delta: Map<String, Map<String, CrdtState>?> =
            initialState.states.mapNotNull { (queryKey, prevState) ->
                checksums[queryKey]?.let { checksum ->
                    mergeState(prevState, updatedState.states[queryKey], checksum)
                        .takeIf { it != CrdtState.empty() }
                        ?.let { queryKey to mapOf(checksum to it) }
                }
            }
                .toMap()

        // When no query has anything new, the map is empty and encodes as {}.
        return Json.encodeToString(delta)
    }

    /**
     * Any Throwable, Errors included, becomes a single message with an empty query map, so the
     * failed operation contributes no query updates.
     */
    private fun runSafely(
        userState: UserState,
        operation: () -> QueryEngine.Result,
    ): StateManager.Result {
        val result =
            try {
                operation()
            } catch (e: Throwable) {
                QueryEngine.Result(
                    queries = emptyMap(),
                    errors = listOf("Error executing operation: $e"),
                )
            }

        // Engine results are combined with the existing states through MapUtils.mergeMaps instead
        // of replacing the whole map.
        val newQueryStates =
            userState.queryStates
                .let { oldStates -> MapUtils.mergeMaps(oldStates, result.queries) }

        return StateManager.Result(
            userState =
                userState.copy(
                    queryStates = newQueryStates,
                ),
            errors = result.errors,
        )
    }

    /**
     * A new callback bound to the given userState instance is made for each processEvent call with
     * a non-empty environment.
     */
    private fun newActivationCallback(userState: UserState): (String, String, String) -> Unit = userState::addTpdActivation
}
