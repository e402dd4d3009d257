/*
 * Builds a JSON object of a count limit's groups, keyed by keyText, values through payloadJson.
 */
package app.json.commands

import kotlinx.serialization.json.JsonObject

object ScalarCountGroups : (GroupLimit.CountLimit<Scalar>) -> JsonObject {
    override fun invoke(c: GroupLimit.CountLimit<Scalar>) = JsonObject(
        c.groups.map { (k, v) -> PrimitiveSerializer.keyText(k) to PrimitiveSerializer.payloadJson(v) }.toMap()
    )
}
