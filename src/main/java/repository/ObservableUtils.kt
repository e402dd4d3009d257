package repository

import io.reactivex.Observable

/**
 * skip(1) drops the all-null seed. Every later pair holds an item, so the !! holds.
 */
object ObservableUtils {
    /** Each item with the one before it: for 1, 2, 3 the pairs (null, 1), (1, 2), (2, 3). */
    fun <T : Any> pairWithPrevious(observable: Observable<T>): Observable<Pair<T?, T>> =
        observable.scan(Pair<T?, T?>(null, null)) { (_, previous), item -> previous to item }
            .skip(1)
            .map { (previous, item) -> previous to item!! }
}
