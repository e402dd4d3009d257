/*
 * Pairs an optional reduction list with a payload; reset keeps the commands.
 */
package app.json.commands

data class StateNode(val commands: List<Reduction>?, val payload: CommandNode) {
    companion object

    fun reset() = copy(payload = payload.reset())
}
