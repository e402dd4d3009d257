/*
 * Builds a JSON object of a unique limit's groups, keyed by keyText, values through payloadJson.
 */
package app.json.commands

import kotlinx.serialization.json.JsonObject

object ScalarUniqueGroups : (GroupLimit.UniqueLimit<Scalar>) -> JsonObject {
    override fun invoke(u: GroupLimit.UniqueLimit<Scalar>) = JsonObject(
        u.groups.map { (k, v) -> PrimitiveSerializer.keyText(k) to PrimitiveSerializer.payloadJson(v) }.toMap()
    )
}
