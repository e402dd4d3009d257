package app.json.commands

import kotlinx.serialization.json.JsonObject

/**
 * Entry order follows the groups map, because toMap keeps insertion order.
 */
object ScalarUnboundedGroups : (GroupLimit.UnboundedLimit<Scalar>) -> JsonObject {
    /**
     * Keys use keyText; two scalars with the same text collapse, the last one winning.
     */
    override fun invoke(c: GroupLimit.UnboundedLimit<Scalar>) = JsonObject(
        c.groups.map { (k, v) -> PrimitiveSerializer.keyText(k) to PrimitiveSerializer.payloadJson(v) }.toMap()
    )
}
