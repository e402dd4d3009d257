/*
 * Names a count limit "x", or "x" plus its count when that is not 1 (count 3 gives "x3").
 */
package app.json.commands

import kotlinx.serialization.json.JsonPrimitive

object CountGroupName : (GroupLimit.CountLimit<*>) -> JsonPrimitive {
    override fun invoke(c: GroupLimit.CountLimit<*>) = JsonPrimitive(if (c.count == 1) "x" else ("x" + c.count))
}
