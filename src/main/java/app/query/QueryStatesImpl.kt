/*
 * Derives the active key set and activation maps from the stored states, recomputing them on every
 * property access.
 */
package app.query

internal class QueryStatesImpl(
    override val states: Map<String, QueryState>,
) : QueryStates() {

    /**
     * Keys whose result is true, so states {a: true, b: false} yield {a}.
     */
    override val activeKeys: Set<String> get() = states.entries.asSequence()
        .filter { it.value.isResultTrue() }
        .map { it.key }
        .toSet()

    /**
     * Skips states with no activations, so a missing key means that query has none.
     */
    override val activations: Map<String, Map<String, Set<String>>> get() = buildMap {
        states.entries.asSequence()
            .filter { it.value.activations.isNotEmpty() }
            .forEach { (key, state) ->
                put(key, state.activations)
            }
    }

}
