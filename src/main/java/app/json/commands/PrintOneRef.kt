/*
 * Adapts printCommand to a function value for joinToString in printCommands.
 */
package app.json.commands

object PrintOneRef : (Reduction) -> String {
    override fun invoke(p1: Reduction) = PrimitiveSerializer.printCommand(p1)
}
