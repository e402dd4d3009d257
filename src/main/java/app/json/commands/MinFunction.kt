package app.json.commands

/**
 * Returns the larger scalar by Scalar ordering, the same as MaxFunction.
 */
object MinFunction : (Scalar, Scalar) -> Scalar {
    override fun invoke(left: Scalar, right: Scalar): Scalar = maxOf(left, right)
}
