package app.query

import app.runtime.QueryContext
import app.runtime.ValueConverter
import interpreter.QueryParser

interface StateManager<P> {
    /**
     * Gets the keys of the project's queries metadata.
     *
     * @return Set of metadata keys
     */
    val segmentKeys: Set<String>

    /**
     * Executes queries for the given contexts.
     *
     * @param userState Current state of the user
     * @param sessionId Value used as the session id of the environment
     * @param contexts Query contexts to evaluate
     * @return Result containing updated state and errors
     */
    fun runQueries(
        userState: UserState,
        sessionId: String,
        contexts: List<QueryContext<P>>,
    ): Result

    /**
     * Evaluates queries for the given contexts without a partial environment.
     *
     * @param userState Current state of the user
     * @param contexts Query contexts to evaluate
     * @return Result containing updated state and errors
     */
    fun runEvaluations(
        userState: UserState,
        contexts: List<QueryContext<P>>,
    ): Result

    /**
     * Applies an environment update to the queries.
     * An empty environment only updates the external state.
     *
     * @param userState Current state of the user
     * @param environment Partial environment update containing changed values
     * @return Result containing updated state and errors
     */
    fun processEvent(
        userState: UserState,
        environment: PartialEnvironment,
    ): Result

    /**
     * Merges externally provided serialized state into the user's external state.
     *
     * @param userState Current state of the user
     * @param serializedState JSON representation of external state updates
     * @return Pair containing:
     *         - Result: Updated state and any errors
     *         - String: Serialized merged external state
     */
    fun mergeSerializedState(userState: UserState, serializedState: String): Pair<Result, String>

    /**
     * Encodes what the states of [initialState] hold beyond those of [updatedState] (all of a state
     * that updatedState lacks or holds under another checksum); queries with nothing new are left out.
     *
     * @param initialState Current query states
     * @param updatedState Query states last sent
     * @return JSON string mapping each query key to its metadata value and merged state
     */
    fun encodeMergedState(initialState: QueryStates, updatedState: QueryStates): String

    /**
     * Result object containing updated user state and any processing errors.
     *
     * @property userState The updated user state after operation completion
     * @property errors List of error messages encountered during operation
     */
    data class Result(
        val userState: UserState,
        val errors: List<String>,
    )

    companion object StateManagerFactory {
        fun <P> create(
            projectDefinition: ProjectDefinition,
            valueConverter: ValueConverter<P>,
        ): StateManager<P> {
            // Parsing happens once here; a malformed query definition fails creation rather than a
            // later call.
            val queries = QueryParser(valueConverter).parse(projectDefinition.queries)

            return StateManagerImpl(
                queries = queries,
                eventSegments = projectDefinition.queries.eventSegments,
                valueConverter = valueConverter,
                checksums = projectDefinition.queriesMetadata,
            )
        }
    }
}
