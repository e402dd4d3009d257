/*
 * Serializable project description pairing query definitions with a per-query metadata map, which
 * StateManagerImpl uses as checksums.
 */
package app.query

import interpreter.QueryDefinitions
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.welredor.queryengine.queries.ProjectDefinition")
data class ProjectDefinition(
    val queries: QueryDefinitions,
    @SerialName("queries_metadata")
    val queriesMetadata: Map<String, String>,
)
