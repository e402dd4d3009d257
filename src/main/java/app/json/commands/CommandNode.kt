package app.json.commands

/**
 * The payload of a [StateNode]: a list of scalar results, or groups of sub-states under a
 * [GroupLimit], keyed by scalars or by strings.
 */
sealed interface CommandNode {
    fun isEmpty(): Boolean

    /** Drops the empty groups, see [GroupLimit.withoutEmptyGroups]; a list stays as it is. */
    fun reset(): CommandNode

    /**
     * A list of scalar results; it is empty when it holds none, and reset keeps it as it is.
     */
    data class Primitive(val results: List<Result<Scalar>>) : CommandNode {
        override fun isEmpty(): Boolean = results.isEmpty()

        override fun reset(): CommandNode = this
    }

    /**
     * Groups under a GroupLimit; this is empty exactly when the limit is empty.
     */
    sealed interface Limit<K> : CommandNode {
        val value: GroupLimit<K>

        override fun isEmpty(): Boolean = value.isEmpty()
    }

    /**
     * Groups keyed by scalars.
     */
    data class MapPayload(override val value: GroupLimit<Scalar>) : Limit<Scalar> {
        override fun reset(): CommandNode = MapPayload(value.withoutEmptyGroups())
    }

    /**
     * Groups keyed by strings.
     */
    data class StringPayload(override val value: GroupLimit<String>) : Limit<String> {
        override fun reset(): CommandNode = StringPayload(value.withoutEmptyGroups())
    }
}
