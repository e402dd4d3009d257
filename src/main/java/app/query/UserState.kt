/*
 * Holds one user's query states, external state and environment, together with a mutable per-query
 * map from segment to activation ids. create copies each query's stored activations into mutable
 * sets, addTpdActivation adds to them, and toSnapshot writes them back into copies of the query
 * states.
 */
package app.query

data class UserState(
  val queryStates: UserQueries,
  val externalState: ExternalState,
  val effects: MutableEnvironment,
  val tpdActivations: MutableMap<String, MutableMap<String, MutableSet<String>>>
) {
  companion object {
    fun create(states: QueryStates, externalState: ExternalState, effects: MutableEnvironment): UserState =
      UserState(
        states.states,
        externalState,
        effects,
        states.states.mapValues { (_, query) ->
          query.activations.mapValues { (_, activations) -> activations.toMutableSet() }.toMutableMap()
        }.toMutableMap()
      )
  }

  fun toSnapshot(): QueryStates {
    val snapshot = mutableMapOf<String, QueryState>()
    queryStates.forEach { (id, query): Map.Entry<String, QueryState> ->
      val activations = tpdActivations[id]?.toMutableMap() ?: emptyMap()
      snapshot[id] = query.copy(
        activations = activations
      )
    }
    return QueryStates.create(snapshot)
  }

  fun addTpdActivation(
    segment: String,
    activation: String,
    queryId: String,
  ) {
    // Activations for unknown query ids are dropped; the nested map and set are created on first
    // use.
    if (queryStates[queryId] != null) {
      val bySegment = tpdActivations[queryId] ?: mutableMapOf()
      tpdActivations[queryId] = bySegment
      val activations = bySegment[segment] ?: mutableSetOf()
      bySegment[segment] = activations
      activations += activation
    }
  }
}
