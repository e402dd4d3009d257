package app.json.commands

import kotlinx.serialization.json.JsonPrimitive

/**
 * Unbounded alias-keyed limits contribute no head element.
 */
object NullKeyedPrimitive : (GroupLimit.UnboundedLimit<AliasStorage>) -> JsonPrimitive? {
    override fun invoke(p1: GroupLimit.UnboundedLimit<AliasStorage>): JsonPrimitive? = null
}
