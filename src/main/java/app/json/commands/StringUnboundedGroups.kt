/*
 * Builds a JSON object of an unbounded limit's groups, keys as given, values through payloadJson.
 */
package app.json.commands

import kotlinx.serialization.json.JsonObject

object StringUnboundedGroups : (GroupLimit.UnboundedLimit<String>) -> JsonObject {
    override fun invoke(c: GroupLimit.UnboundedLimit<String>): JsonObject = JsonObject(
        c.groups.mapValues { PrimitiveSerializer.payloadJson(it.value) }
    )
}
