package app.json.commands

import kotlinx.serialization.json.JsonPrimitive

/**
 * Windowed limits always contribute the fixed tail "w".
 */
object WildcardPrimitive : (GroupLimit.WindowedLimit<*>) -> JsonPrimitive {
    override fun invoke(p1: GroupLimit.WindowedLimit<*>): JsonPrimitive = JsonPrimitive("w")
}
