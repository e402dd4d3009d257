package app.query

import app.json.commands.CrdtState
import app.runtime.QueryContext

/**
 * A query: [evaluate] gives one event's contribution to its state (null for none), and [result]
 * reads its value, a Boolean or a Number, from the state gathered so far.
 */
class Query<out A, P>(
    val evaluate: (QueryContext<P>, MutableEnvironment) -> CrdtState?,
    val result: (CrdtState, MutableEnvironment) -> A,
)

/** A parsed query of a project definition: a number result counts as true when it is not 0. */
class QueryDefinition<P>(private val query: Query<Any?, P>) {
    fun evaluate(ctx: QueryContext<P>, env: MutableEnvironment): CrdtState? = query.evaluate(ctx, env)

    /**
     * The state passed in is the one gathered so far.
     */
    fun buildResult(state: CrdtState, env: MutableEnvironment): QueryResult =
        QueryResult(resultValue(query.result(state, env)).booleanValue)
}

/**
 * A Number goes to ofNumber; any other value is true only when it is the Boolean true, so null or
 * a String gives false.
 */
internal fun resultValue(value: Any?): ResultValue =
    if (value is Number) ResultValue.ofNumber(value) else ResultValue.ofBoolean(value == true)
