/*
 * Sums two scalars via Scalar's plus operator, as a function object.
 */
package app.json.commands

object AddFunction : (Scalar, Scalar) -> Scalar {
    override fun invoke(left: Scalar, right: Scalar): Scalar = left + right
}
