package app.json.commands

import kotlinx.serialization.json.JsonObject

object KeyedObjectEntries : (GroupLimit.WindowedLimit<Scalar>) -> JsonObject {
    /**
     * Keys use keyText; aliases with equal text collapse, the last one winning in toMap.
     */
    override fun invoke(w: GroupLimit.WindowedLimit<Scalar>) = JsonObject(
        w.group.map { (k, v) -> PrimitiveSerializer.keyText(k) to PrimitiveSerializer.payloadJson(v) }.toMap()
    )
}
