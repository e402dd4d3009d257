/*
 * Abstract, read-only view over named QueryState entries; the companion factory builds the
 * internal implementation, and equality and hashing depend only on the states map.
 */
package app.query

/**
 * Sealed collection of QueryState objects.
 */
sealed class QueryStates {

    abstract val states: Map<String, QueryState>

    abstract val activeKeys: Set<String>

    abstract val activations: Map<String, Map<String, Set<String>>>

    companion object {

        fun create(states: Map<String, QueryState>): QueryStates = QueryStatesImpl(states)

        fun empty(): QueryStates = create(emptyMap())

    }

    /**
     * Requires the same runtime class and equal states maps, so activeKeys and activations are
     * never compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (javaClass != other?.javaClass) return false

        other as QueryStates

        if (states != other.states) return false

        return true
    }

    override fun hashCode(): Int {
        return states.hashCode()
    }

}
