/*
 * Writes a count limit's scalar limit value, or JSON null when absent.
 */
package app.json.commands

import kotlinx.serialization.json.JsonPrimitive

object ScalarCountCutoff : (GroupLimit.CountLimit<Scalar>) -> JsonPrimitive {
    override fun invoke(c: GroupLimit.CountLimit<Scalar>) = JsonPrimitive(c.limit?.value)
}
