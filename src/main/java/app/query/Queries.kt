package app.query

import app.json.commands.CommandNode
import app.json.commands.CrdtState
import app.json.commands.GroupLimit
import app.json.commands.Reduction
import app.json.commands.Scalar
import app.json.commands.ValueMerger
import app.runtime.PropertyObject
import app.runtime.QueryContext
import app.runtime.ValueConverter

/**
 * Builds the queries that QueryParser reads from a project definition. Counts and sums keep an
 * added number, maxima a Max reduction, two sub-queries the groups "0" and "1", and events by
 * time or by session keyed groups under a limit. An event's time is its "time" value, else the
 * environment's.
 */
class Queries<P>(
    private val valueConverter: ValueConverter<P>,
    predicates: Predicates<P>,
) {
    /**
     * One merger shared by every query this instance builds; gather folds groups with it.
     */
    private val merger = ValueMerger.create()

    /** Counts the events named [event] whose properties pass [predicate]; [mapper] reads the count. */
    fun count(event: EventName, predicate: (PropertyObject<P>?) -> Boolean, mapper: (Long) -> Any): Query<Any?, P> =
        Query({ ctx, _ -> if (matches(ctx, event, predicate)) CrdtState.ofLong(Reduction.Add(), 1) else null }) { state, _ ->
            mapper(number(state)?.toLong() ?: 0L)
        }

    /** Sums the number at [path] of the matching events. */
    fun sumWhere(event: EventName, predicate: (PropertyObject<P>?) -> Boolean, path: PropertyIdentifier, mapper: (Number) -> Any): Query<Any?, P> =
        Query(valueWhere(event, predicate, path, Reduction.Add())) { state, _ -> mapper(number(state) ?: 0.0) }

    /** The greatest number at [path] of the matching events; null before any. */
    fun maxWhere(event: EventName, predicate: (PropertyObject<P>?) -> Boolean, path: PropertyIdentifier, mapper: (Any?) -> Any): Query<Any?, P> =
        Query(valueWhere(event, predicate, path, Reduction.Max())) { state, _ -> mapper(number(state)?.toDouble()) }

    /** [query] over the first [count] events named [event] that it counts. */
    fun first(query: Query<Any?, P>, event: EventName, count: Number): Query<Any?, P> =
        keyed(query, event, { Long.MAX_VALUE - it }) { GroupLimit.CountLimit(count.toInt(), null, it) }

    /** [query] over the last [count] periods of [period] (by event time) in which it counted [event]. */
    fun last(query: Query<Any?, P>, event: EventName, count: Number, period: Number): Query<Any?, P> =
        keyed(query, event, { it / maxOf(period.toLong(), 1L) }) { GroupLimit.CountLimit(count.toInt(), null, it) }

    /** [query] over the events of the last [length] of time, kept in [buckets] slices. */
    fun timeWindow(query: Query<Any?, P>, length: Number, buckets: Number): Query<Any?, P> {
        // Slice width, e.g. length 3600 over 4 buckets is 900. A bucket count of 0 or less counts
        // as 1, and the width is at least 1.
        val slice = maxOf(length.toLong() / maxOf(buckets.toLong(), 1L), 1L)
        // The oldest slice in the window, e.g. now 10000, length 3600, slice 900 gives 6400 / 900
        // = 7.
        fun start(now: Long) = Scalar.IntegerScalar((now - length.toLong()) / slice)
        return Query({ ctx, env ->
            query.evaluate(ctx, env)?.let {
                // The event's slice, e.g. time 9000 with slice 900 is key 10.
                val key = Scalar.IntegerScalar(time(ctx, env) / slice)
                // The window start comes from the environment's timestamp, never from the event
                // time.
                CrdtState(CommandNode.MapPayload(GroupLimit.WindowedLimit(start(env.timestamp), mapOf(key to it))))
            }
        }) { state, env ->
            val window = GroupLimit.WindowedLimit(start(env.timestamp), groups(state)).compact()
            // The groups left after compact are merged into one state for the inner query.
            query.result(gather(groups(window)), env)
        }
    }

    /** [query] within the current session. */
    fun sequenceQuery(query: Query<Any?, P>): Query<Any?, P> = scoped(query, MutableEnvironment::sessionId)

    /** [query] within the current view. */
    fun valueQuery(query: Query<Any?, P>): Query<Any?, P> = scoped(query, MutableEnvironment::viewId)

    /** The number of sessions with a matching event, counted over the latest [count] of them. */
    fun distinctCount(event: EventName, predicate: (PropertyObject<P>?) -> Boolean, mapper: (Number) -> Any, count: Number): Query<Any?, P> =
        Query({ ctx, env ->
            env.sessionId?.takeIf { matches(ctx, event, predicate) }?.let { session ->
                val sessions: Map<Scalar, CrdtState> = mapOf(Scalar.IntegerScalar(time(ctx, env)) to CrdtState(mapOf(session to CrdtState.ofLong(Reduction.Max(), 1))))
                // Keys by event time and holds the session id under a Max(1) marker. The result
                // counts each session id once across all time keys.
                CrdtState(CommandNode.MapPayload(GroupLimit.UniqueLimit(count.toInt(), null, sessions)))
            }
        }) { state, _ ->
            mapper(groups(state).values.flatMap { it.unbounded<String>()?.groups?.keys.orEmpty() }.toSet().size)
        }

    /**
     * Goes through both, so each side keeps its own state under "0" or "1".
     */
    fun andQuery(a: Query<Any?, P>, b: Query<Any?, P>): Query<Any?, P> =
        both(a, b) { x, y -> resultValue(x).booleanValue && resultValue(y).booleanValue }

    fun orQuery(a: Query<Any?, P>, b: Query<Any?, P>): Query<Any?, P> =
        both(a, b) { x, y -> resultValue(x).booleanValue || resultValue(y).booleanValue }

    /**
     * Adds as doubles, so two whole counts come back as a Double, e.g. 2 + 3 gives 5.0.
     */
    fun sumQuery(a: Query<Any?, P>, b: Query<Any?, P>, mapper: (Number) -> Any): Query<Any?, P> =
        both(a, b) { x, y -> mapper(resultValue(x).numberValue.toDouble() + resultValue(y).numberValue.toDouble()) }

    /**
     * Reuses the inner evaluate unchanged, so the state is not wrapped.
     */
    fun mapQuery(mapper: (Boolean) -> Any, query: Query<Any?, P>): Query<Any?, P> =
        Query(query.evaluate) { state, env -> mapper(resultValue(query.result(state, env)).booleanValue) }

    /** Whether the first-party segment [segment] is active. */
    fun segment(segment: String): Query<Any?, P> =
        Query({ _, _ -> null }) { _, env -> env.segmentTags["1p"]?.contains(segment) == true }

    /** Whether the second-party segment is active; when it is and [activate], records [activation] for [queryId]. */
    fun secondPartySegment(segment: String, activation: String, activate: Boolean, queryId: String): Query<Any?, P> =
        partySegment("2p", segment, activation, activate, queryId)

    /**
     * Same as the second-party form, but read from the "3p" tags.
     */
    fun thirdPartySegment(segment: String, activation: String, activate: Boolean, queryId: String): Query<Any?, P> =
        partySegment("3p", segment, activation, activate, queryId)

    /** Whether a score of the lookalike model [model] passes [predicate]; with no scores, predicate(null). */
    fun lookalikeModel(model: String, predicate: (Double?) -> Boolean): Query<Any?, P> =
        Query({ _, _ -> null }) { _, env ->
            val scores = env.lookalikeModels[model]?.values?.flatMap { it.values }.orEmpty()
            // Scores from all nested maps are flattened; with none, predicate(null) decides,
            // otherwise one passing score is enough.
            if (scores.isEmpty()) predicate(null) else scores.any(predicate)
        }

    fun toDefinition(query: Query<Any?, P>): QueryDefinition<P> = QueryDefinition(query)

    /**
     * A fresh view over ctx on each call: getValue reads one value, get every value at a path.
     */
    private fun properties(ctx: QueryContext<P>): PropertyObject<P> = object : PropertyObject<P> {
        override fun getValue(path: List<String>): Any? = ctx.lookup(path)

        override fun get(path: List<String>): Any? = ctx.lookupAll(path)
    }

    /**
     * The name must match exactly before the predicate runs; here the predicate always gets
     * non-null properties.
     */
    private fun matches(ctx: QueryContext<P>, event: EventName, predicate: (PropertyObject<P>?) -> Boolean) =
        ctx.name == event.value && predicate(properties(ctx))

    /**
     * The event's own time wins. When it is missing or asLong gives null, the environment
     * timestamp is used.
     */
    private fun time(ctx: QueryContext<P>, env: MutableEnvironment): Long =
        ctx.lookup(TIME)?.let(valueConverter::asLong) ?: env.timestamp

    // The first number of a state, null when it has none.
    private fun number(state: CrdtState): Number? =
        (state.state.value()?.payload as? CommandNode.Primitive)?.results?.firstOrNull()?.value()?.value

    /**
     * An event without a value at path, or whose value asDouble turns to null, adds no state.
     */
    private fun valueWhere(event: EventName, predicate: (PropertyObject<P>?) -> Boolean, path: PropertyIdentifier, reduction: Reduction) =
        { ctx: QueryContext<P>, _: MutableEnvironment ->
            ctx.lookup(path.value)?.takeIf { matches(ctx, event, predicate) }
                ?.let(valueConverter::asDouble)?.let { CrdtState.ofDouble(reduction, it) }
        }

    // The groups of a state's scalar-keyed payload.
    private fun groups(state: CrdtState): Map<Scalar, CrdtState> =
        (state.state.value()?.payload as? CommandNode.MapPayload)?.value?.let(::groups).orEmpty()

    /**
     * As an expression, when must cover every GroupLimit kind, so a new kind must be handled here.
     */
    private fun <K> groups(limit: GroupLimit<K>): Map<K, CrdtState> = when (limit) {
        is GroupLimit.UnboundedLimit -> limit.groups
        is GroupLimit.CountLimit -> limit.groups
        is GroupLimit.UniqueLimit -> limit.groups
        is GroupLimit.WindowedLimit -> limit.group
    }

    /**
     * Merges additively from an empty state; with no groups the result is the empty state.
     */
    private fun gather(states: Map<*, CrdtState>): CrdtState =
        states.values.fold(CrdtState.empty(), merger::mergeAdditive)

    /**
     * key turns the event time into a group key and limit wraps the single group. first uses
     * Long.MAX_VALUE - time, so earlier events get larger keys; last uses time / period, with
     * period at least 1.
     */
    private fun keyed(
        query: Query<Any?, P>,
        event: EventName,
        key: (Long) -> Long,
        limit: (Map<Scalar, CrdtState>) -> GroupLimit<Scalar>,
    ): Query<Any?, P> = Query({ ctx, env ->
        query.evaluate(ctx, env)?.takeIf { ctx.name == event.value }?.let {
            // Events with another name add nothing, even when the inner query produced a state.
            CrdtState(CommandNode.MapPayload(limit(mapOf(Scalar.IntegerScalar(key(time(ctx, env))) to it))))
        }
    }) { state, env ->
        val kept = (state.state.value()?.payload as? CommandNode.MapPayload)?.value?.compact()
        // A state without a map payload reaches the inner query as the empty state.
        query.result(gather(kept?.let(::groups).orEmpty()), env)
    }

    /**
     * With no current session or view id, events add nothing and the result is read from an empty
     * state.
     */
    private fun scoped(query: Query<Any?, P>, scope: (MutableEnvironment) -> String?): Query<Any?, P> =
        Query({ ctx, env -> scope(env)?.let { id -> query.evaluate(ctx, env)?.let { CrdtState(mapOf(id to it)) } } }) { state, env ->
            query.result(scope(env)?.let { state.unbounded<String>()?.groups?.get(it) } ?: CrdtState.empty(), env)
        }

    /**
     * Sides are stored under "0" and "1"; if neither side produces a state, no state is written.
     */
    private fun both(a: Query<Any?, P>, b: Query<Any?, P>, combine: (Any?, Any?) -> Any?): Query<Any?, P> =
        Query({ ctx, env ->
            buildMap {
                a.evaluate(ctx, env)?.let { put("0", it) }
                b.evaluate(ctx, env)?.let { put("1", it) }
            }.takeIf { it.isNotEmpty() }?.let { CrdtState(it) }
        }) { state, env ->
            val parts = state.unbounded<String>()?.groups.orEmpty()
            // A side with no part sees the empty state, as if it had never counted.
            combine(a.result(parts["0"] ?: CrdtState.empty(), env), b.result(parts["1"] ?: CrdtState.empty(), env))
        }

    /**
     * The callback runs on every result read while the tag is active and activate is set, not just
     * once.
     */
    private fun partySegment(party: String, segment: String, activation: String, activate: Boolean, queryId: String): Query<Any?, P> =
        Query({ _, _ -> null }) { _, env ->
            (env.segmentTags[party]?.contains(segment) == true).also { active ->
                if (active && activate) env.segmentActivationCallback(segment, activation, queryId)
            }
        }

    private companion object {
        /**
         * The event property that takes precedence over the environment's timestamp.
         */
        val TIME = listOf("time")
    }
}
