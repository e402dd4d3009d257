package app.json.commands

import kotlinx.serialization.json.JsonPrimitive

/**
 * Unbounded scalar-keyed limits contribute no cutoff element.
 */
object ScalarUnboundedCutoff : (GroupLimit.UnboundedLimit<Scalar>) -> JsonPrimitive? {
    /**
     * Returns a Kotlin null, not JsonNull; the parameter is never read.
     */
    override fun invoke(p1: GroupLimit.UnboundedLimit<Scalar>): JsonPrimitive? = null
}
