/*
 * Returns the larger of two scalars by their natural ordering.
 */
package app.json.commands

object MaxFunction : (Scalar, Scalar) -> Scalar {
    override fun invoke(left: Scalar, right: Scalar): Scalar = maxOf(left, right)
}
