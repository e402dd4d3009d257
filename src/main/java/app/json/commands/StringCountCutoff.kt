package app.json.commands

import kotlinx.serialization.json.JsonPrimitive

/**
 * A stored empty limit and a missing one write the same output.
 */
object StringCountCutoff : (GroupLimit.CountLimit<String>) -> JsonPrimitive {
    /**
     * A missing limit becomes an empty string, unlike the scalar variant's null.
     */
    override fun invoke(c: GroupLimit.CountLimit<String>): JsonPrimitive = JsonPrimitive(c.limit.orEmpty())
}
