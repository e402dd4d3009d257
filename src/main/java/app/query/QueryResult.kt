/*
 * Serializable wrapper holding the single boolean outcome of a query.
 */
package app.query

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.welredor.queryengine.queries.QueryResult")
data class QueryResult(
    val result: Boolean,
)
