/*
 * Turns a CrdtState into compact JSON. A value node becomes an array holding an optional command
 * string and then its payload elements, and simplify then flattens the result. Group-limited
 * payloads are written as group name, cutoff and groups object, each picked by limit kind through
 * dispatch and the function objects beside this file. Group values recurse back through
 * payloadJson, so nested states are encoded the same way and flattened by the same final simplify
 * pass. An empty state writes null, and an error writes its error value as a primitive.
 */
package app.json.commands

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object PrimitiveSerializer {
    @JvmStatic
    fun toJson(state: CrdtState): JsonElement = simplify(payloadJson(state))

    /**
     * Group encoders call this for nested states and leave all flattening to toJson's one
     * recursive simplify over the whole tree.
     */
    internal fun payloadJson(state: CrdtState): JsonElement = when (val result = state.state) {
        is Result.Empty -> JsonNull
        is Result.Error -> JsonPrimitive(result.error)
        is Result.Value -> stateNodeJson(result.v)
    }

    private fun stateNodeJson(node: StateNode): JsonElement {
        val payloadValues = node.payload.encodePayload()
        // A non-null list puts its printed string first, so Add count 2 with payload [5] gives
        // ["p2", 5]. An empty but non-null list still puts "" first.
        val withCommands = node.commands?.let {
            buildList<JsonElement>(payloadValues.size + 1) {
                add(JsonPrimitive(printCommands(it)))
                addAll(payloadValues)
            }
        } ?: payloadValues
        return JsonArray(withCommands)
    }

    /**
     * A primitive payload yields one element per result. Map and string payloads yield up to three
     * elements from their group limit.
     */
    private fun CommandNode.encodePayload(): List<JsonElement>  = when (this) {
        is CommandNode.Primitive -> results.map { resultJson(it) }
        is CommandNode.MapPayload -> encodeScalarKeyed(value)
        is CommandNode.StringPayload -> encodeStringKeyed(value)
    }

    private fun resultJson(result: Result<Scalar>): JsonElement = when (result) {
        is Result.Empty -> JsonNull
        is Result.Error -> JsonPrimitive(result.error)
        is Result.Value -> scalarJson(result.v)
    }

    private fun scalarJson(scalar: Scalar): JsonElement = JsonPrimitive(scalar.value)

    /**
     * Gives the object key text for scalar-keyed groups.
     */
    internal fun keyText(scalar: Scalar): String = scalar.value.toString()

    /**
     * Element order is group name, then cutoff, then the group object; absent group name or cutoff
     * entries are skipped, not written as null.
     */
    private fun encodeScalarKeyed(limit: GroupLimit<Scalar>): List<JsonElement> {
        val groupName = encodeGroupName(limit)
        val cutoff = limit.dispatch(
            unbounded = ScalarUnboundedCutoff,
            windowed = ScalarWindowedCutoff,
            unique = ScalarUniqueCutoff,
            count = ScalarCountCutoff
        )
        val groups = limit.dispatch(
            unbounded = ScalarUnboundedGroups,
            windowed = ScalarWindowedGroups,
            unique = ScalarUniqueGroups,
            count = ScalarCountGroups
        )
        return buildList {
            if (groupName != null) add(groupName)
            // JsonNull from a missing scalar limit is not Kotlin null, so it is still added. Only
            // the unbounded handlers' null is skipped.
            if (cutoff != null) add(cutoff)
            add(groups)
        }
    }

    /**
     * Same layout as encodeScalarKeyed, but missing cutoffs become empty strings and group keys
     * are used as given.
     */
    private fun encodeStringKeyed(limit: GroupLimit<String>): List<JsonElement> {
        val groupName = encodeGroupName(limit)
        val cutoff = limit.dispatch(
            unbounded = StringUnboundedCutoff,
            windowed = StringWindowedCutoff,
            unique = StringUniqueCutoff,
            count = StringCountCutoff
        )
        val groups = limit.dispatch(
            unbounded = StringUnboundedGroups,
            windowed = StringWindowedGroups,
            unique = StringUniqueGroups,
            count = StringCountGroups
        )
        return buildList {
            if (groupName != null) add(groupName)
            if (cutoff != null) add(cutoff)
            add(groups)
        }
    }

    /**
     * Unbounded limits yield null here, so no group name element is written for them.
     */
    private fun <K : Comparable<K>> encodeGroupName(limit: GroupLimit<K>): JsonElement? = limit.dispatch(
        unbounded = UnboundedGroupName,
        windowed = WindowedGroupName,
        unique = UniqueGroupName,
        count = CountGroupName
    )

    /**
     * The when has no else branch, so it must cover every GroupLimit subtype. A new subtype needs
     * a branch and a handler parameter here.
     */
    private fun <T, K : Comparable<K>> GroupLimit<K>.dispatch(
        unbounded: (GroupLimit.UnboundedLimit<K>) -> T,
        windowed: (GroupLimit.WindowedLimit<K>) -> T,
        unique: (GroupLimit.UniqueLimit<K>) -> T,
        count: (GroupLimit.CountLimit<K>) -> T,
    ): T = when (this) {
        is GroupLimit.UnboundedLimit -> unbounded(this)
        is GroupLimit.WindowedLimit -> windowed(this)
        is GroupLimit.UniqueLimit -> unique(this)
        is GroupLimit.CountLimit -> count(this)
    }

    // Empty arrays become null, single-element arrays are unwrapped and null object fields are dropped.
    private fun simplify(input: JsonElement): JsonElement = when {
        // For example, [] becomes null and [[5]] becomes 5.
        input is JsonArray && input.isEmpty() -> JsonNull
        // Unwrapping recurses, so [["a"]] ends as "a". A command string with an empty payload also
        // collapses to that bare string.
        input is JsonArray && input.size == 1 -> simplify(input.first())
        input is JsonArray -> JsonArray(input.map { simplify(it) })
        input is JsonObject -> buildMap {
            // Only entries that are already JsonNull are dropped. A value that simplifies to null,
            // such as an empty array, stays as a null field.
            for (e in input) if (e.value !is JsonNull) {
                put(e.key, simplify(e.value))
            }
        }.let { JsonObject(it) }
        else -> input
    }

    /**
     * One letter per reduction kind; printCommand appends the count after it.
     */
    private fun commandCode(reduction: Reduction): Char = when (reduction) {
        is Reduction.Add -> 'p'
        is Reduction.Mul -> 'm'
        is Reduction.Max -> 'v'
        is Reduction.Min -> 'n'
    }

    /**
     * Joined with no separator, so Add count 1 then Max count 3 gives "pv3".
     */
    private fun printCommands(list: List<Reduction>): String = list.joinToString(separator = "", transform = PrintOneRef)

    /**
     * Count 1 prints the bare letter. Any other count, 0 included, is appended as digits.
     */
    fun printCommand(reduction: Reduction) = if (reduction.count == 1) commandCode(reduction).toString() else commandCode(reduction).toString() + reduction.count
}
