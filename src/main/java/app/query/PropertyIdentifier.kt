/*
 * Gives a list of strings its own type, inlined where Kotlin allows.
 */
package app.query

@JvmInline
value class PropertyIdentifier(val value: List<String>)
