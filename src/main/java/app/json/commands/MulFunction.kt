/*
 * Multiplies two scalars through Scalar's times operator, as a function object.
 */
package app.json.commands

object MulFunction : (Scalar, Scalar) -> Scalar {
    override fun invoke(left: Scalar, right: Scalar): Scalar = left * right
}
