/*
 * Writes a unique limit's scalar limit value, or JSON null when absent.
 */
package app.json.commands

import kotlinx.serialization.json.JsonPrimitive

object ScalarUniqueCutoff : (GroupLimit.UniqueLimit<Scalar>) -> JsonPrimitive {
    override fun invoke(u: GroupLimit.UniqueLimit<Scalar>) = JsonPrimitive(u.limit?.value)
}
