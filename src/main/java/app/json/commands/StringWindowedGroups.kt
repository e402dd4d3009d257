/*
 * Builds a JSON object from a windowed limit's group, keys as given, values through payloadJson.
 */
package app.json.commands

import kotlinx.serialization.json.JsonObject

object StringWindowedGroups : (GroupLimit.WindowedLimit<String>) -> JsonObject {
    override fun invoke(p1: GroupLimit.WindowedLimit<String>):JsonObject = JsonObject(
        p1.group.mapValues { PrimitiveSerializer.payloadJson(it.value) }
    )
}
