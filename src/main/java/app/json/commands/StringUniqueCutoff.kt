package app.json.commands

import kotlinx.serialization.json.JsonPrimitive

/**
 * A stored empty string cannot be told apart from a missing limit.
 */
object StringUniqueCutoff : (GroupLimit.UniqueLimit<String>) -> JsonPrimitive {
    /**
     * A missing limit becomes an empty string, unlike the scalar variant's null.
     */
    override fun invoke(u: GroupLimit.UniqueLimit<String>): JsonPrimitive = JsonPrimitive(u.limit.orEmpty())
}
