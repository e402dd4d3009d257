package app.json.commands

/**
 * A limit on a map of groups of [CrdtState]s keyed by [K].
 * [UnboundedLimit] keeps every group; the other limits drop groups whose keys fall below a bound.
 */
sealed interface GroupLimit<K> {
    /**
     * The groups are compacted such that they only hold the groups still within the limit.
     * See the implementation of [UnboundedLimit.compact],
     * [CountLimit.compact], [UniqueLimit.compact] and [WindowedLimit.compact] for details.
     */
    fun compact(): GroupLimit<K>

    /**
     * Drops empty groups; by default the limit is returned unchanged.
     */
    fun withoutEmptyGroups(): GroupLimit<K> = this

    /**
     * Whether no limit state is retained (neither a limit/key nor any group).
     */
    fun isEmpty(): Boolean

    /**
     * No limit; every group is kept.
     */
    data class UnboundedLimit<K>(val groups: Map<K, CrdtState>) : GroupLimit<K> {
        override fun compact(): GroupLimit<K> = this

        override fun withoutEmptyGroups(): GroupLimit<K> =
            mapStates { if (it.isEmpty()) null else it.unwrapState() }

        /**
         * Maps every state with [transform], see [mapGroups].
         */
        fun mapStates(transform: (CrdtState) -> CrdtState?): UnboundedLimit<K> {
            return UnboundedLimit(mapGroups(groups, transform))
        }

        override fun isEmpty(): Boolean = groups.isEmpty()
    }

    /**
     * Compaction keeps only the groups whose keys are at or above the [count]-th greatest key,
     * combined with the previous [limit].
     */
    data class CountLimit<K : Comparable<K>>(
        val count: Int,
        val limit: K?,
        val groups: Map<K, CrdtState>
    ) : GroupLimit<K> {
        /**
         * With n = 2 and keys 1, 3, 5, the keys sorted ascending drop the first size - n to leave
         * 3 as the bound, so groups 3 and 5 survive.
         */
        override fun compact(): GroupLimit<K> {
            val compactLimit = (
                if (groups.size >= count) {
                    groups
                        .map { it.key }
                        .sortedWith { a, b -> a.compareTo(b) }
                        .drop(if (groups.size >= count) groups.size - count else 0)
                        .firstOrNull()
                } else {
                    null
                }
            ).minLimit(limit)

            // The bound is kept in the result so later compactions still respect it after its
            // groups are gone.
            return CountLimit(
                count = count,
                limit = compactLimit,
                groups = filterKeysFrom(compactLimit, groups))
        }

        override fun isEmpty(): Boolean = limit == null && groups.isEmpty()
    }

    /**
     * Like [CountLimit], but counts the distinct keys of the unbounded groups held by
     * the states, going from the greatest key down, until [count] of them are found.
     */
    data class UniqueLimit<K : Comparable<K>>(
        val count: Int,
        val limit: K?,
        val groups: Map<K, CrdtState>
    ) : GroupLimit<K> {
        override fun compact(): GroupLimit<K> {
            // Keys are sorted in descending order so the greatest keys count first toward the n
            // distinct values.
            val sortedGroups = groups.toList().sortedWith { a, b -> b.first.compareTo(a.first) }
            var bound: K? = null
            // Distinct values are pooled across all states, so a value shared by several groups
            // counts once.
            val uniquesFound = mutableSetOf<Any?>()
            for ((currentLimit, state) in sortedGroups) {
                val uniquesInState = state.unbounded<Any?>()?.groups?.keys

                if (uniquesInState == null) {
                    // The bound is left unchanged here, so a state without unbounded groups never
                    // moves it.
                    continue // Skip states without unbounded groups.
                }

                uniquesFound.addAll(uniquesInState)

                // Once n distinct values are reached, the current key becomes the bound and
                // smaller keys are dropped.
                if (uniquesFound.size >= count) {
                    bound = currentLimit
                    break
                }
                // If n is never reached, the bound ends at the smallest key with unbounded groups,
                // keeping them all.
                bound = currentLimit
            }

            // A null bound here comes from an empty group or no state with unbounded groups; then
            // only the previous limit applies.
            val compactLimit = bound.minLimit(limit)
            return UniqueLimit(
                count = count,
                limit = compactLimit,
                groups = filterKeysFrom(compactLimit, groups)
            )
        }

        override fun isEmpty(): Boolean = limit == null && groups.isEmpty()
    }

    /**
     * Compaction keeps only the groups whose keys are at or above [key].
     */
    data class WindowedLimit<K : Comparable<K>>(
        val key: K?,
        val group: Map<K, CrdtState>
    ) : GroupLimit<K> {
        override fun compact(): GroupLimit<K> {
            // A null key means no window, so every group is kept as it stands.
            return if (key == null) {
                this
            } else WindowedLimit(key, filterKeysFrom(key, group))
        }

        override fun isEmpty(): Boolean = key == null && group.isEmpty()
    }

    /**
     * Applies [transform] to each state, dropping the groups for which it returns null.
     */
    fun mapGroups(
        groups: Map<K, CrdtState>,
        transform: (CrdtState) -> CrdtState?
    ): Map<K, CrdtState> {
        // Capacity of the input size with a load factor of 1 fits all entries without rehashing,
        // since the result never grows larger.
        val destination = HashMap<K, CrdtState>(groups.size, 1.0f)

        class FilteredPut {
            fun putIfPresent(key: K, state: CrdtState) {
                // A null from transform drops that key from the result.
                transform(state)?.let {
                    destination[key] = it
                }
            }
        }

        val putter = FilteredPut()
        groups.forEach(putter::putIfPresent)

        return destination
    }

    /**
     * Keeps only the entries whose keys are at or above [fromKey]; a null [fromKey] keeps all.
     */
    fun <Key : Comparable<Key>, V> filterKeysFrom(
        fromKey: Key?,
        map: Map<Key, V>
    ): Map<Key, V> {
        return if (fromKey == null) {
            map
        } else {
            // Keys equal to fromKey are kept; only strictly smaller keys are dropped.
            HashMap<Key, V>(map.size, 1f).apply {
                map.entries.forEach { (k, v) ->
                    if (k >= fromKey) {
                        put(k, v)
                    }
                }
            }
        }
    }
}

/**
 * The lowest key that two bounds keep together: the greater of the two, since a bound only rises;
 * a missing bound leaves the other.
 */
fun <K : Comparable<K>> K?.minLimit(other: K?): K? =
    if (this == null || other == null) this ?: other else maxOf(this, other)
