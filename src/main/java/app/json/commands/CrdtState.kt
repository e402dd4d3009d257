package app.json.commands

import kotlinx.serialization.Serializable

/**
 * Holds a [Result] of a [StateNode], made of an optional list of [Reduction]s
 * and a [CommandNode] payload.
 */
@Serializable(CrdtStateSerializer::class)
data class CrdtState(
    val state: Result<StateNode>
) {

    /**
     * Bare list and payload are wrapped in a Value, so this path never builds an empty state.
     */
    private constructor(
        list: List<Reduction>?,
        payload: CommandNode
    ) : this(StateNode(list, payload))

    constructor(map: Map<String, CrdtState>) : this(CommandNode.StringPayload(GroupLimit.UnboundedLimit(map)))

    constructor(node: StateNode) : this(Result.Value(node))

    constructor(node: CommandNode): this(null, node)

    fun <K: Comparable<K>> countLimit(): GroupLimit.CountLimit<K>? {
        // Yields null when the payload is not a Limit or holds a different limit kind.
        return (state.value()?.payload as? CommandNode.Limit<*>)?.value as? GroupLimit.CountLimit<K>
    }

    fun <K> unbounded(): GroupLimit.UnboundedLimit<K>? {
        // Scalar- and string-keyed payloads alike are read as an unbounded limit.
        return (state.value()?.payload as? CommandNode.Limit<*>)?.value as? GroupLimit.UnboundedLimit<K>
    }

    fun <K: Comparable<K>> uniqueLimit(): GroupLimit.UniqueLimit<K>? {
        return (state.value()?.payload as? CommandNode.Limit<*>)?.value as? GroupLimit.UniqueLimit<K>
    }

    fun <K: Comparable<K>> windowed(): GroupLimit.WindowedLimit<K>? {
        return (state.value()?.payload as? CommandNode.Limit<*>)?.value as? GroupLimit.WindowedLimit<K>
    }

    /**
     * Resets the held [StateNode], if any, see [StateNode.reset].
     */
    fun unwrapState(): CrdtState {
        // An Empty state stays empty; only a held node is reset.
        return CrdtState(
            state.map(StateNode::reset)
        )
    }

    /**
     * Clears the list of [Reduction]s of the current [StateNode].
     */
    fun reset(): CrdtState {
        // The payload is kept, so a reset state is still non-empty.
        return withList(null)
    }

    /**
     * Replaces the list of [Reduction]s, keeping the payload.
     */
    fun withList(list: List<Reduction>?): CrdtState {
        return CrdtState(state.map {
            StateNode(list, it.payload)
        })
    }

    fun isEmpty(): Boolean {
        // Only the Empty result counts as empty; a Value holding no reductions or payload does
        // not.
        return state is Result.Empty
    }

    companion object {
        fun ofLong(reduction: Reduction, value: Long): CrdtState {
            return CrdtState(
                list = listOf(reduction),
                payload = CommandNode.Primitive(listOf(Result.Value(Scalar.IntegerScalar(value))))
            )
        }

        fun ofDouble(reduction: Reduction, value: Double): CrdtState {
            return CrdtState(
                list = listOf(reduction),
                payload = CommandNode.Primitive(listOf(Result.Value(Scalar.DecimalScalar(value))))
            )
        }

        /**
         * One shared instance is returned, so empty states compare equal and need no new
         * allocation.
         */
        private val EMPTY = CrdtState(Result.Empty)

        fun empty(): CrdtState {
            return EMPTY
        }
    }
}
