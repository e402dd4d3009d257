package app.json.commands

import kotlinx.serialization.json.JsonPrimitive

/**
 * Unbounded limits contribute no group name.
 */
object UnboundedGroupName : (GroupLimit.UnboundedLimit<*>) -> JsonPrimitive? {
    /**
     * Taken as a star projection, so this holds for every key type.
     */
    override fun invoke(p1: GroupLimit.UnboundedLimit<*>): JsonPrimitive? = null
}
