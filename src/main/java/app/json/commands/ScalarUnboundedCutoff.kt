package app.json.commands

import kotlinx.serialization.json.JsonPrimitive

/**
 * Unbounded alias-keyed limits contribute no head element.
 */
object NullKeyedPrimitive : (GroupLimit.UnboundedLimit<Scalar>) -> JsonPrimitive? {
    override fun invoke(p1: GroupLimit.UnboundedLimit<Scalar>): JsonPrimitive? = null
}
