/*
 * Adds, multiplies and orders state numbers. Two IntegerScalars stay in Long arithmetic, and any
 * mix with a DecimalScalar goes through Double.
 */
package app.json.commands

/**
 * A number in a state: whole numbers stay [IntegerScalar] until they meet a [DecimalScalar].
 */
sealed interface Scalar : Comparable<Scalar> {
    val value: Number

    data class IntegerScalar(override val value: Long) : Scalar

    data class DecimalScalar(override val value: Double) : Scalar

    /**
     * IntegerScalar(2) + DecimalScalar(0.5) gives DecimalScalar(2.5).
     */
    operator fun plus(other: Scalar): Scalar =
        if (this is IntegerScalar && other is IntegerScalar) IntegerScalar(value + other.value)
        else DecimalScalar(value.toDouble() + other.value.toDouble())

    operator fun times(other: Scalar): Scalar =
        if (this is IntegerScalar && other is IntegerScalar) IntegerScalar(value * other.value)
        else DecimalScalar(value.toDouble() * other.value.toDouble())

    /**
     * Mixed operands compare as doubles: IntegerScalar(1) against DecimalScalar(1.0) gives 0,
     * although the two data classes are not equal.
     */
    override fun compareTo(other: Scalar): Int =
        if (this is IntegerScalar && other is IntegerScalar) value.compareTo(other.value)
        else value.toDouble().compareTo(other.value.toDouble())
}
