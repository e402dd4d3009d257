package app.json.commands

import kotlinx.serialization.json.JsonPrimitive

/**
 * A stored empty key cannot be told apart from a missing one.
 */
object StringWindowedCutoff : (GroupLimit.WindowedLimit<String>) -> JsonPrimitive {
    /**
     * A missing key becomes an empty string, unlike the scalar variant's null.
     */
    override fun invoke(p1: GroupLimit.WindowedLimit<String>): JsonPrimitive = JsonPrimitive(p1.key.orEmpty())
}
