/*
 * Serializable bundle of named queries, each a top-level FunctionCall, plus lookup tables, event
 * segments and replay names; the Aho-Corasick and subexpression tables may be absent and default
 * to null.
 */
package interpreter

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.welredor.queryengine.interpreter.QueryDefinitions")
data class QueryDefinitions(
  val queries: Map<String, JsonExpression.FunctionCall>,
  val literalsLookup: List<String>,
  val eventsLookup: List<String>,
  val propertiesLookup: List<List<String>>,
  val ahoCorasickLookup: List<List<Map<String, Int>>>? = null,
  val eventSegments: Map<String, List<String>>,
  val stateSyncReplays: List<String>,
  val subexpressionsLookup: List<JsonExpression>? = null,
)
