package app.json.commands

import kotlinx.serialization.json.JsonObject

/**
 * Windowed limits hold their entries in group, not groups, unlike the other limit kinds.
 */
object ScalarWindowedGroups : (GroupLimit.WindowedLimit<Scalar>) -> JsonObject {
    /**
     * Keys use keyText; scalars with equal text collapse, the last one winning in toMap.
     */
    override fun invoke(w: GroupLimit.WindowedLimit<Scalar>) = JsonObject(
        w.group.map { (k, v) -> PrimitiveSerializer.keyText(k) to PrimitiveSerializer.payloadJson(v) }.toMap()
    )
}
