package app.json.commands

import kotlinx.serialization.json.JsonPrimitive

object AnyKeyPrimitive : (GroupLimit.CountLimit<AliasStorage>) -> JsonPrimitive {
    /**
     * A missing limit becomes a JSON null rather than being skipped.
     */
    override fun invoke(c: GroupLimit.CountLimit<AliasStorage>) = JsonPrimitive(c.limit?.value)
}
