/*
 * Adds RxJava operators that run side effects on items, log list contents, or pair each item with
 * the one before it.
 */
package app.errors

import app.logging.Logger
import io.reactivex.Flowable
import io.reactivex.Observable

/**
 * The zip pairs each item with an endless counter, so indices start at 0, and func runs before the
 * original value is emitted again.
 */
fun <T> Observable<T>.zipWithIndex(func: (T, Int) -> Unit): Observable<T> =
    zipWith(generateSequence(0) { it + 1 }.asIterable()) { value, index -> value to index }
        .doOnNext { it.let { (value, index) -> func(value, index) } }
        .map { it.first }

fun <T> Flowable<List<T>>.logSingleListItems(
    logger: Logger,
    header: String
) = doOnNext { list ->
    logger.debug { "$header:" }
    list.forEach { logger.debug { "$it" } }
}

fun <T> Observable<List<T>>.logObservableListItems(
    logger: Logger,
    header: String
) = doOnNext { list ->
    logger.debug { "$header:" }
    list.forEach { logger.debug { "$it" } }
}

/**
 * For 1, 2, 3 the scan emits (null,null), (null,1), (1,2), (2,3), so (1,2) and (2,3) remain; a
 * source with fewer than two items emits nothing.
 */
fun <T> Observable<T>.pairwise(): Observable<Pair<T, T>> {
    // The seed and the first, half-filled pair are dropped
    return scan(Pair<T?, T?>(null, null)) { pair, value -> pair.second to value }
        .skip(2)
        .map { it.first!! to it.second!! }
}
