/*
 * Maps each unique-limit group key unchanged to its state's payloadJson.
 */
package app.json.commands

import kotlinx.serialization.json.JsonObject

object StringUniqueGroups : (GroupLimit.UniqueLimit<String>) -> JsonObject {
    override fun invoke(p1: GroupLimit.UniqueLimit<String>): JsonObject = JsonObject(
        p1.groups.mapValues { PrimitiveSerializer.payloadJson(it.value) }
    )
}
