package app.query

import app.json.commands.CrdtState

/** The states of a user's queries, by query id. */
typealias UserQueries = Map<String, QueryState>

/** The synchronised state of other devices, by query id. */
typealias ExternalState = Map<String, CrdtState>

/** Merges two values of [T]; [defaults] is the value that changes nothing. */
interface MapCombiner<T> {
    val defaults: T

    fun merge(a: T, b: T): T
}

/**
 * mergeMaps({a: 1, b: 2}, {b: 3}) is {a: 1, b: 3}. Values are replaced, not combined; combining
 * them needs a MapCombiner.
 */
object MapUtils {
    /** The entries of both maps; where both have a key, [b]'s value. */
    fun <K, V> mergeMaps(a: Map<K, V>, b: Map<K, V>): Map<K, V> = a + b
}
