package app.json.commands

/**
 * Example: [1, 2] sorts before [1, 2, 0], and [1, 3] sorts after [1, 2, 9].
 */
object ListComparator {
    /** Orders lists element by element; a list that begins another sorts before it. */
    fun <T> of(comparator: Comparator<T>): Comparator<List<T>> = Comparator { a, b ->
        a.zip(b, comparator::compare).firstOrNull { it != 0 } ?: a.size.compareTo(b.size)
    }
}
