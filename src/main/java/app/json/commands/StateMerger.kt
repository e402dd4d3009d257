/*
 * Merges two CRDT query states in three modes, each pairing a Combiner for the outer state with a
 * node merge object of the same kind. crdtMerge combines the outer states and hands each pair of
 * nodes to AdditiveMerge, UnionMerge or IntersectMerge, which call mergeAndSimplify; that requires
 * equal command lists and then goes to mergePayloads. String and map payloads descend through
 * mergeGroups and mergeMapEntries, which join key-sorted entries and merge each group's nested
 * state with mergeStates. Primitive payloads are combined slice by slice, one slice per reduction,
 * in mergeRecursive. Results that end up empty become null or Result.Empty so that callers drop
 * them.
 */
package app.json.commands

/**
 * Merges two query states: [mergeAdditive] adds up what both hold (a state and a new contribution,
 * or a state and the external one), [mergeSubtractive] keeps what the first holds beyond the second
 * (the change since the second), and [mergeIntersective] joins two copies of one synchronised state.
 */
interface ValueMerger {
    fun mergeAdditive(a: CrdtState, b: CrdtState): CrdtState

    fun mergeSubtractive(a: CrdtState, b: CrdtState): CrdtState

    fun mergeIntersective(a: CrdtState, b: CrdtState): CrdtState

    companion object {
        /**
         * StateMerger keeps no mutable state, so the same instance is returned on every call.
         */
        fun create(): ValueMerger = StateMerger
    }
}

private object StateMerger : ValueMerger {

    /**
     * Copies the entries into a list of pairs sorted by key, as mergeSortedEntries needs; lists of
     * zero or one entry skip the sort.
     */
    private fun <K: Comparable<K>, V> Map<K, V>.toSortedPairs(): List<Pair<K, V>>
            = ArrayList<Pair<K, V>>(size)
            .also { result -> forEach { key, value -> result.add(key to value) } }
            .also { comp -> if(comp.size > 1) comp.sortWith(KeyComparator<K, V>()) }

    /**
     * Orders pairs by key alone with compareValues; values are never compared.
     */
    class KeyComparator<K: Comparable<K>, V> : Comparator<Pair<K, V>> {
        override fun compare(o1: Pair<K, V>, o2: Pair<K, V>): Int = compareValues(o1.first, o2.first)
    }

    // Merges two key-sorted entry lists; the resulting list holds the entries in reverse key order.
    private fun <K: Comparable<K>> mergeSortedEntries(
        transform: (CrdtState?, CrdtState?) -> CrdtState?,
        listA: List<Pair<K, CrdtState?>>,
        listB: List<Pair<K, CrdtState?>>
    ):MutableList<Pair<K, CrdtState?>> = when {
        // Once one side is exhausted, each remaining entry of the other goes to transform with
        // null for the missing side, so transform decides whether a one-sided key survives.
        listA.isEmpty() -> listB.map { it -> it.first to transform(null, it.second) }.toMutableList()
        listB.isEmpty() -> listA.map { (key, item) -> key to transform(item, null) }.toMutableList()
        else -> {
            val (keyA, a) = listA.first()
            val (keyB, b) = listB.first()
            // The tail is merged before the current key is added, so the smallest key lands last:
            // keys [1, 3] and [2] give 3, 2, 1. A key on both sides reaches transform once, with
            // both values.
            when {
                keyA < keyB -> mergeSortedEntries(transform, listA.subList(1, listA.size), listB)
                    .also { it.add(keyA to transform(a, null)) }
                keyA > keyB -> mergeSortedEntries(transform, listA, listB.subList(1, listB.size))
                    .also { it.add(keyB to transform(null, b)) }
                else -> mergeSortedEntries(transform, listA.subList(1, listA.size), listB.subList(1, listB.size))
                    .also { it.add(keyB to transform(a, b)) }
            }
        }
    }

    private fun<K: Comparable<K>> mergeMapEntries(
        transform: (CrdtState?, CrdtState?) -> CrdtState?,
        mapA: Map<K, CrdtState>,
        mapB: Map<K, CrdtState>
    ): Map<K, CrdtState>? {
        // The reversed order does not matter because the entries go into a HashMap. Entries whose
        // transform returned null are left out, and a map with nothing left becomes null.
        return mergeSortedEntries(transform, mapA.toSortedPairs(), mapB.toSortedPairs())
            .let { entries ->
                entries.fold(HashMap<K, CrdtState>(entries.size, 1.0f)) { map, item -> item.second?.let { map[item.first] = it }; map}
            }
            .takeIf { it.isNotEmpty() }
    }

    /**
     * Only limits of the same kind merge; any other pairing gives Result.Error.
     */
    private fun <K : Comparable<K>> mergeGroups(
        a: GroupLimit<K>,
        b: GroupLimit<K>,
        transform: (CrdtState?, CrdtState?) -> CrdtState?) : Result<GroupLimit<K>> = when {
        a is GroupLimit.UnboundedLimit && b is GroupLimit.UnboundedLimit -> {
            mergeMapEntries(transform, a.groups, b.groups)
                ?.let { GroupLimit.UnboundedLimit(it) }
                .let(Result.ops::of)
        }
        // Windowed limits keep the smaller of the two keys through minLimit.
        a is GroupLimit.WindowedLimit && b is GroupLimit.WindowedLimit -> {
            mergeMapEntries(transform, a.group, b.group)
                ?.let { GroupLimit.WindowedLimit(a.key.minLimit(b.key), it) }
                .let(Result.ops::of)
        }
        a is GroupLimit.CountLimit && b is GroupLimit.CountLimit -> {
            when {
                // Count limits merge only when their counts are equal. If no group survives, the
                // result is Result.Empty rather than a limit with no groups.
                a.count != b.count -> Result.Error("non matching counts")
                else -> mergeMapEntries(transform, a.groups, b.groups)
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { Result.ops.of(GroupLimit.CountLimit(a.count, a.limit.minLimit(b.limit), it)) }
                    ?: Result.Empty
            }
        }
        // Unique limits follow the same rule as count limits: counts must match, the smaller limit
        // is kept, and no surviving group gives Result.Empty.
        a is GroupLimit.UniqueLimit && b is GroupLimit.UniqueLimit -> {
            when {
                a.count != b.count -> Result.Error("non matching counts")
                else -> mergeMapEntries(transform, a.groups, b.groups)
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { Result.ops.of(GroupLimit.UniqueLimit(a.count, a.limit.minLimit(b.limit), it)) }
                    ?: Result.Empty
            }
        }
        else -> Result.Error("non matching group types")
    }

    /**
     * Combines the outer states with baseCombiner. Where both sides supply a node, merge decides
     * the result, and a null from merge is stored as Result.Empty.
     */
    private fun crdtMerge(
        a: CrdtState,
        b: CrdtState,
        baseCombiner: Combiner,
        merge: (StateNode, StateNode) -> Result<StateNode>?) = CrdtState(
        Result.ops.combineWith(baseCombiner, a.state, b.state) { na, nb ->
            merge(na, nb) ?: Result.Empty
        }
    )

    /**
     * The MinMax combiner is used both for the outer state and, through UnionMerge, for nested
     * nodes.
     */
    override fun mergeSubtractive(a: CrdtState, b: CrdtState) =
        crdtMerge(a, b, Combiner.MinMaxCombiner, UnionMerge)

    /**
     * The numeric combiner is used both for the outer state and, through AdditiveMerge, for nested
     * nodes.
     */
    override fun mergeAdditive(a: CrdtState, b: CrdtState) =
        crdtMerge(a, b, Combiner.NumericCombiner, AdditiveMerge)

    /**
     * The value combiner is used both for the outer state and, through IntersectMerge, for nested
     * nodes.
     */
    override fun mergeIntersective(a: CrdtState, b: CrdtState) =
        crdtMerge(a, b, Combiner.ValueCombiner, IntersectMerge)

    /**
     * Compacts the merged limit before wrapping it back as a map payload.
     */
    private object WrapMapPayload : (GroupLimit<Scalar>) -> CommandNode {
        override fun invoke(limit: GroupLimit<Scalar>): CommandNode = CommandNode.MapPayload(limit.compact())
    }

    /**
     * Compacts the merged limit before wrapping it back as a string payload.
     */
    private object WrapStringPayload : (GroupLimit<String>) -> CommandNode {
        override fun invoke(limit: GroupLimit<String>): CommandNode = CommandNode.StringPayload(limit.compact())
    }

    // Each reduction combines its own slice of the lists; whatever is left is combined with MAX.
    private fun Combiner.mergeRecursive(
        reductions: List<Reduction>,
        left: List<Result<Scalar>>,
        right: List<Result<Scalar>>): List<Result<Scalar>> = when {
        // Example: with reductions [one of count 2], left [l1, l2, l3] and right [r1, r2], that
        // reduction's op combines [l1, l2] with [r1, r2]. This branch then combines [l3] with an
        // empty list using MAX.
        reductions.isEmpty() -> combine(Reduction.Op.MAX, left, right)
        else -> (reductions.first().let { item ->
            left.splitAt(item.count).let { (leftHead, leftTail) ->
                right.splitAt(item.count).let { (rightHead, rightTail) ->
                    combine(item.op, leftHead, rightHead).toMutableList()
                        .also { it.addAll(mergeRecursive(reductions.subList(1, reductions.size), leftTail, rightTail)) }
                }
            }
        })
    }

    // Trailing empty results are dropped.
    private fun Combiner.mergeTrimmed(
        reductions: List<Reduction>,
        left: List<Result<Scalar>>,
        right: List<Result<Scalar>>
    ) : List<Result<Scalar>> = mergeRecursive(reductions, left, right).dropLastWhile { it is Result.Empty }

    /**
     * Both payloads must be of the same kind. groupCombiner works inside string and map groups,
     * and listCombiner works on primitive result lists; mergeAndSimplify passes the same combiner
     * as both.
     */
    private fun mergePayloads(
        groupCombiner: Combiner,
        listCombiner: Combiner,
        reductions: List<Reduction>?,
        a: CommandNode?,
        b: CommandNode?) : Result<CommandNode> = when {
        a is CommandNode.StringPayload && b is CommandNode.StringPayload -> {
            // A group whose nested merge yields null makes the transform return null, so
            // mergeMapEntries drops that key.
            mergeGroups(a.value, b.value) { crdtA, crdtB ->
                CrdtState(groupCombiner.mergeStates(reductions, crdtA?.state, crdtB?.state) ?: return@mergeGroups null)
            }.map(WrapStringPayload)
        }
        a is CommandNode.MapPayload && b is CommandNode.MapPayload -> {
            mergeGroups(a.value, b.value) { crdtA, crdtB ->
                CrdtState(groupCombiner.mergeStates(reductions, crdtA?.state, crdtB?.state) ?: return@mergeGroups null)
            }.map(WrapMapPayload)
        }
        // With no reductions, all primitive results are combined with MAX.
        a is CommandNode.Primitive && b is CommandNode.Primitive -> Result.Value(
            CommandNode.Primitive(
                listCombiner.mergeTrimmed(reductions ?: emptyList(), a.results, b.results)
            )
        )
        else -> Result.Error("non matching payloads")
    }

    /**
     * Shared empty tail that splitAt returns when nothing is left after the split.
     */
    private val EMPTY_LIST = emptyList<Result<Scalar>>()

    // Splits off the first count results, padding with empty results when the list is shorter.
    private fun List<Result<Scalar>>.splitAt(count: Int): Pair<List<Result<Scalar>>, List<Result<Scalar>>> = when {
        // A count of 0 on an empty list also ends here, giving two empty lists.
        size == count -> this to EMPTY_LIST
        // Example: [x] split at 3 gives [x, Empty, Empty] and an empty tail, so both sides of a
        // reduction slice have the same length.
        size < count -> MutableList<Result<Scalar>>(count) { Result.Empty }
            .also { list -> indices.forEach { index -> list[index] = this[index] } }
            .let { it to EMPTY_LIST }
        else -> MutableList(count) { this[it] }
            .let { a ->
                MutableList(size - count) { this[count + it] }.let { b -> a to b }
            }
        }

    /**
     * Applies reset to each surviving node before a merge returns it.
     */
    private object ExtractState : (StateNode) -> StateNode {
        override fun invoke(value: StateNode): StateNode = value.reset()
    }

    private fun simplifyState(
        status: Result<StateNode>) : Result<StateNode>  = when(val payload = status.value()?.payload) {
        is CommandNode.Primitive -> when {
            // An empty primitive payload with no commands collapses to Result.Empty; an empty one
            // that still carries commands is kept.
            payload.isEmpty() && status.value()?.commands == null -> Result.Empty
            else -> status.map(ExtractState)
        }
        else -> status.map(ExtractState)
    }

    /**
     * Delegates to the combiner's merge, which calls mergeAndSimplify for each pair of node
     * results it passes on.
     */
    private fun Combiner.mergeStates(
        reductions: List<Reduction>?,
        left: Result<StateNode>?,
        right: Result<StateNode>?
    ) = merge(left, right) { a, b ->
        mergeAndSimplify(reductions, a, b)
    }

    private fun Combiner.mergeAndSimplify(
        reductions: List<Reduction>?,
        left: Result<StateNode>,
        right: Result<StateNode>
    ): Result<StateNode>? = when(val result =
        Result.ops.combineWith(this, left, right) { a, b ->
            val commandsA = a.commands
            val commandsB = b.commands
            // Commands must match exactly: both null, or both present and equal. One null and one
            // present is a mismatch, which gives Result.Error.
            val sameCommands = when {
                commandsA == null -> commandsB == null
                commandsB == null -> false
                else -> commandsA == commandsB
            }
            when {
            sameCommands -> {
                // When commands are present they serve as the reduction list, taking precedence
                // over reductions.
                mergePayloads(this, this, a.commands ?: reductions, a.payload, b.payload)
                    .map { value -> StateNode(a.commands, value) }
            }
            else -> Result.Error("Non matching primitive strings")
            }
        }) {
        else -> when{
            // Empty results become null. The node merge objects return that null to crdtMerge,
            // which stores Result.Empty, and group transforms drop the key.
            result.isEmptyState()-> null
            else -> simplifyState(result)
        }
    }

    private fun Result<StateNode>.isEmptyState() : Boolean {
        // An error result has no value, so it never counts as empty and goes on to simplifyState.
        return this == Result.Empty || value()?.payload?.isEmpty() == true
    }

    /**
     * Nested nodes are merged with the numeric combiner, the same one mergeAdditive uses for the
     * outer state.
     */
    private object AdditiveMerge : (StateNode, StateNode) -> Result<StateNode>? {
        override fun invoke(left: StateNode, right: StateNode): Result<StateNode>? = with(StateMerger) {
            // Passing null for reductions means primitive payloads are combined with MAX only, unless the
            // node carries its own commands.
            Combiner.NumericCombiner.mergeAndSimplify(null, Result.Value(left), Result.Value(right))
        }
    }

    private object UnionMerge : (StateNode, StateNode) -> Result<StateNode>? {
        /**
         * Runs the MinMax combiner on one pair of nodes, with no reductions unless the nodes carry
         * commands.
         */
        override fun invoke(left: StateNode, right: StateNode): Result<StateNode>? = with(StateMerger) {
            Combiner.MinMaxCombiner.mergeAndSimplify(null, Result.Value(left), Result.Value(right))
        }
    }

    private object IntersectMerge : (StateNode, StateNode) -> Result<StateNode>? {
        override fun invoke(left: StateNode, right: StateNode): Result<StateNode>? = with(StateMerger) {
            // Runs the value combiner on one pair of nodes, with no reductions unless the nodes
            // carry commands.
            Combiner.ValueCombiner.mergeAndSimplify(null, Result.Value(left), Result.Value(right))
        }
    }
}
