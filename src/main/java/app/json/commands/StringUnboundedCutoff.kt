package app.json.commands

import kotlinx.serialization.json.JsonPrimitive

/**
 * Unbounded string-keyed limits contribute no cutoff element.
 */
object StringUnboundedCutoff : (GroupLimit.UnboundedLimit<String>) -> JsonPrimitive? {
    /**
     * Returns a Kotlin null, not JsonNull; the parameter is never read.
     */
    override fun invoke(p1: GroupLimit.UnboundedLimit<String>): JsonPrimitive? = null
}
