/*
 * Holds a query result as either a boolean or a number, and each form converts to the other.
 */
package app.query

/**
 * Result value that is either boolean or numeric.
 */
sealed interface ResultValue {

    val booleanValue: Boolean
    val numberValue: Number

    @JvmInline
    value class BooleanResult(val value: Boolean) : ResultValue {

        override val booleanValue: Boolean get() = value

        /**
         * A true value maps to 1 and a false value to 0.
         */
        override val numberValue: Number get() = if (value) 1 else 0

    }

    @JvmInline
    value class NumberResult(val value: Number) : ResultValue {

        /**
         * Any value that is nonzero as a Double counts as true, so 0.5 gives true and 0 gives
         * false.
         */
        override val booleanValue: Boolean get() = value.toDouble() != .0

        override val numberValue: Number get() = value

    }

    companion object {

        fun ofNumber(number: Number): ResultValue = NumberResult(number)

        fun ofBoolean(value: Boolean): ResultValue = BooleanResult(value)

    }

}
