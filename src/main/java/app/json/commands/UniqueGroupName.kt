/*
 * Names a unique limit "u", or "u" plus its count when that is not 1 (count 2 gives "u2").
 */
package app.json.commands

import kotlinx.serialization.json.JsonPrimitive

object UniqueGroupName : (GroupLimit.UniqueLimit<*>) -> JsonPrimitive {
    override fun invoke(u: GroupLimit.UniqueLimit<*>) = JsonPrimitive(if (u.count == 1) "u" else ("u" + u.count))
}
