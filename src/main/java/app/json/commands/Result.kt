/*
 * Models a scalar outcome as empty, a value or an error message, and supplies the ordering and
 * pairwise rules the combiners use. Outside MinMaxCombiner, combineWith gives way to the other
 * side when one side is Empty, lets an Error beat a Value, keeps the lexicographically larger
 * message of two errors, and passes two values to op. combineWithFunction wraps a plain function
 * in ValueLift, so value pairs always become a Value.
 */
package app.json.commands

sealed interface Result<out A> {

    /**
     * Empty and Error carry no A, so they pass through unchanged and the mapper runs only on
     * Value.
     */
    fun <B> map(mapper: (A) -> B): Result<B> =
        when (this) {
            is Empty -> this
            is Error -> this
            is Value -> Value(mapper(v))
        }

    fun value(): A? = if (this is Value) v else null

    object Empty : Result<Nothing>

    data class Value<out A>(val v: A) : Result<A>

    data class Error(val error: String) : Result<Nothing>

    companion object ops {
        // Empty sorts first, then values, then errors.
        private fun <A : Comparable<A>> compare(x: Result<A>, y: Result<A>): Int =
            when (x) {
                Empty -> when (y) {
                    Empty -> 0
                    is Error -> -1
                    is Value -> -1
                }

                is Error -> when (y) {
                    Empty -> 1
                    is Error -> compareValues(x.error, y.error)
                    is Value -> 1
                }

                is Value -> when (y) {
                    Empty -> 1
                    is Error -> -1
                    is Value -> compareValues(x.v, y.v)
                }
            }

        fun <A : Comparable<A>> comparator(): Comparator<Result<A>> =
            Comparator { x, y -> compare(x, y) }

        /**
         * Null maps to Empty, so a Value built here never wraps null.
         */
        fun <A> of(value: A?): Result<A> = if (value == null) Empty else Value(value)

        // The min/max combiner settles differing errors and empty results before the general rules apply.
        fun <A> combineWith(
            combiner: Combiner,
            first: Result<A>,
            second: Result<A>,
            op: (A, A) -> Result<A>
        ): Result<A> {
            var result: Result<A> = Empty
            // For MinMaxCombiner, two errors with different messages fail one of these guards and
            // yield Empty, e.g. Error("a") with Error("b"); equal messages reach the general rule
            // and keep that error.
            if (!(Combiner.MinMaxCombiner === combiner && first is Error && second is Error && first.error > second.error)) {
                if (!(Combiner.MinMaxCombiner === combiner && first is Error && second is Error && first.error < second.error)) {
                    // MinMaxCombiner keeps first when second is Empty, but returns Empty when only
                    // first is Empty.
                    if (combiner === Combiner.MinMaxCombiner && second is Empty) {
                        return first
                    } else {
                        if (!(combiner === Combiner.MinMaxCombiner && first is Empty)) {
                            if (first is Value) {
                                if (second is Value) {
                                    return op(first.v, second.v)
                                } else if (second is Empty) {
                                    return first
                                }
                            } else if (first is Error) {
                                return if (second is Error) {
                                    Error(maxOf(first.error, second.error))
                                } else {
                                    first
                                }
                            }
                            // This is reached when first is Empty, or when first is a Value and
                            // second is an Error, so the error wins.
                            return second
                        }
                    }
                }
                result = Empty
            }
            return result
        }

        fun <A> combineWithFunction(
            combiner: Combiner,
            first: Result<A>,
            second: Result<A>,
            op: (A, A) -> A
        ): Result<A> {
            return combineWith(combiner, first, second, ValueLift(op))
        }
    }
}
