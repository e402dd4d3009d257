package app.json.commands

// The binary op that folds values across the inputs.
// count carries the number of inputs this reduction stands for.
sealed interface Reduction {
    val op: Op
    val count: Int

    /**
     * Returns a new instance of the same variant with count replaced and leaves this one unchanged,
     * since each variant is an immutable data class.
     */
    fun withCount(count: Int): Reduction

    enum class Op { ADD, MUL, MAX, MIN }

    /**
     * count defaults to 1, a single input, and takes part in equals, so Add(1) and Add(2) are not
     * equal.
     */
    data class Add(override val count: Int = 1) : Reduction {
        override val op = Op.ADD
        override fun withCount(count: Int) = Add(count)
    }

    data class Mul(override val count: Int = 1) : Reduction {
        override val op = Op.MUL
        override fun withCount(count: Int) = Mul(count)
    }

    data class Max(override val count: Int = 1) : Reduction {
        override val op = Op.MAX
        override fun withCount(count: Int) = Max(count)
    }

    data class Min(override val count: Int = 1) : Reduction {
        override val op = Op.MIN
        override fun withCount(count: Int) = Min(count)
    }
}
