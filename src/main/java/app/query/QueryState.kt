/*
 * Serializable snapshot of one query, holding a checksum, a CRDT state, a boolean result and
 * activation sets; the state is written through a custom serializer and defaults to an empty
 * state.
 */
package app.query

import app.json.commands.CrdtState
import app.json.commands.CrdtStateSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.welredor.queryengine.queries.QueryState")
data class QueryState(
    val checksum: String,
    @Serializable(with = CrdtStateSerializer::class)
    val state: CrdtState = CrdtState.empty(),
    val result: QueryResult,
    val activations: Map<String, Set<String>>,
) {

    fun isResultTrue(): Boolean = result.result

}
