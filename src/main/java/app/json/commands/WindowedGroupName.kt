package app.json.commands

import kotlinx.serialization.json.JsonPrimitive

/**
 * Windowed limits always contribute the fixed group name "w".
 */
object WindowedGroupName : (GroupLimit.WindowedLimit<*>) -> JsonPrimitive {
    /**
     * Unlike unique limits, the name carries no count or other field.
     */
    override fun invoke(p1: GroupLimit.WindowedLimit<*>): JsonPrimitive = JsonPrimitive("w")
}
