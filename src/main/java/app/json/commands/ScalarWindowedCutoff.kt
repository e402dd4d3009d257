/*
 * Writes a windowed limit's scalar key value, or JSON null when absent.
 */
package app.json.commands

import kotlinx.serialization.json.JsonPrimitive

object ScalarWindowedCutoff : (GroupLimit.WindowedLimit<Scalar>) -> JsonPrimitive {
    override fun invoke(w: GroupLimit.WindowedLimit<Scalar>) = JsonPrimitive(w.key?.value)
}
