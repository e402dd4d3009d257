package app.query

/** Holds a parsed predicate that several queries share. */
fun interface PredicateSource {
    fun get(): Any
}

/** A parsed subexpression of a project definition, by its index in the subexpressions table. */
class SubexpressionRef(val value: Any, val index: Int) : PredicateSource {
    /**
     * Returns the held value as is; index plays no part in get.
     */
    override fun get(): Any = value
}
