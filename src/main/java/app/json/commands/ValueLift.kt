/*
 * Lifts a plain binary function so its output is wrapped in Result.Value.
 */
package app.json.commands

class ValueLift<A>(private val op: (A, A) -> A) : (A, A) -> Result<A> {
    override fun invoke(first: A, second: A): Result<A> = Result.Value(op(first, second))
}
