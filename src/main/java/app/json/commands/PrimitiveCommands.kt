/*
 * Holds parsed reductions; the internal constructor limits construction to this module.
 */
package app.json.commands

@JvmInline
value class PrimitiveCommands internal constructor(val commands: List<Reduction>)
