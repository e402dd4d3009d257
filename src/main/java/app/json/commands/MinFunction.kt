package app.json.commands

/**
 * Returns the smaller scalar by Scalar ordering.
 */
object MinFunction : (Scalar, Scalar) -> Scalar {
    override fun invoke(left: Scalar, right: Scalar): Scalar = minOf(left, right)
}
