/*
 * Combines two lists of scalar results under a reduction op, with three strategies that differ in
 * what ADD and MUL do and how emptiness and errors spread. Pairwise ops zip the lists and pass
 * each pair, together with the combiner itself, to Result.combineWithFunction, so Result can apply
 * MinMaxCombiner's own rules; MIN and MAX pick one whole list. The merge method folds two nullable
 * values and calls op only when both are present.
 */
package app.json.commands

sealed interface Combiner {
    fun combine(op: Reduction.Op, left: List<Result<Scalar>>, right: List<Result<Scalar>>): List<Result<Scalar>>
    fun <A> merge(first: A?, second: A?, op: (A, A) -> A?): A?

    object NumericCombiner : Combiner {
        override fun combine(
            op: Reduction.Op,
            left: List<Result<Scalar>>,
            right: List<Result<Scalar>>
        ): List<Result<Scalar>> =
            when (op) {
                // Zip drops any entries past the shorter list's length.
                Reduction.Op.ADD -> left.zip(right) { x, y ->
                    Result.combineWithFunction(this, x, y, AddFunction)
                }

                Reduction.Op.MUL -> left.zip(right) { x, y ->
                    Result.combineWithFunction(this, x, y, MulFunction)
                }

                // These branches compare whole lists, and on a tie the stdlib maxOf and minOf
                // return left.
                Reduction.Op.MAX -> maxOf(left, right, ListComparator.of(Result.comparator()))
                Reduction.Op.MIN -> minOf(left, right, ListComparator.of(Result.comparator()))
            }

        override fun <A> merge(first: A?, second: A?, op: (A, A) -> A?): A? =
            if (second != null) if (first == null) second else op(first, second) else first
    }

    object ValueCombiner : Combiner {
        override fun combine(
            op: Reduction.Op,
            left: List<Result<Scalar>>,
            right: List<Result<Scalar>>
        ): List<Result<Scalar>> =
            when (op) {
                // Under this combiner, ADD keeps the larger scalar of each pair and MUL keeps the
                // smaller.
                Reduction.Op.ADD -> left.zip(right) { x, y ->
                    Result.combineWithFunction(this, x, y, MaxFunction)
                }

                Reduction.Op.MUL -> left.zip(right) { x, y ->
                    Result.combineWithFunction(this, x, y, MinFunction)
                }

                Reduction.Op.MAX -> maxOf(left, right, ListComparator.of(Result.comparator()))
                Reduction.Op.MIN -> minOf(left, right, ListComparator.of(Result.comparator()))
            }

        override fun <A> merge(first: A?, second: A?, op: (A, A) -> A?): A? =
            if (second != null) if (first == null) second else op(first, second) else first

    }

    /**
     * For ADD and MUL, this combiner keeps a left entry only where it sorts strictly above the
     * right one, else Empty; e.g. Value 3 against Value 2 keeps 3, but a Value against an Error
     * gives Empty.
     */
    object MinMaxCombiner : Combiner {
        override fun combine(
            op: Reduction.Op,
            left: List<Result<Scalar>>,
            right: List<Result<Scalar>>
        ): List<Result<Scalar>> =
            when (op) {
                // When left does not win, the result has one Empty for each entry of right, so a
                // tie between two three-entry lists gives three Empty.
                Reduction.Op.MIN -> if (ListComparator.of(Result.comparator<Scalar>())
                        .compare(left, right) < 0
                ) left else right.map { Result.Empty }

                Reduction.Op.MAX -> if (ListComparator.of(Result.comparator<Scalar>())
                        .compare(left, right) > 0
                ) left else right.map { Result.Empty }

                else -> left.zip(right) { x, y -> if (Result.comparator<Scalar>().compare(x, y) > 0) x else Result.Empty }
            }

        /**
         * Unlike the other combiners, a null first stays null here even when second is present.
         */
        override fun <A> merge(first: A?, second: A?, op: (A, A) -> A?): A? =
            if (second != null) if (first == null) null else op(first, second) else first
    }
}
