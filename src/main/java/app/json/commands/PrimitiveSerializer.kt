package app.json.commands

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Turns a CrdtState into compact JSON; toJson simplifies the result, payloadJson keeps the raw
 * nested arrays.
 */
object PrimitiveSerializer {
    @JvmStatic
    fun toJson(d: CrdtState): JsonElement = simplify(payloadJson(d))

    /**
     * Left unsimplified so nested group values keep their array shape until the top-level simplify
     * pass.
     */
    internal fun payloadJson(d: CrdtState): JsonElement = when (val i = d.state) {
        is Result.Empty -> JsonNull
        is Result.Error -> JsonPrimitive(i.error)
        is Result.Value -> stateNodeJson(i.v)
    }

    private fun stateNodeJson(s: StateNode): JsonElement {
        val payloadValues = s.payload.encodeCommands()
        // When commands exist, their printed string goes first, e.g. [Add x1, Max x3] gives "pv3",
        // ahead of the payload values.
        val withCommands = s.commands?.let {
            buildList<JsonElement>(payloadValues.size + 1) {
                add(JsonPrimitive(printCommands(it)))
                addAll(payloadValues)
            }
        } ?: payloadValues
        // Wrapped as an array even with one element, since simplify later unwraps singletons.
        return JsonArray(withCommands)
    }

    private fun CommandNode.encodeCommands(): List<JsonElement>  = when (this) {
        is CommandNode.Primitive -> results.map { keyJson(it) }
        is CommandNode.MapPayload -> keyedValues(value)
        is CommandNode.StringPayload -> encodeStringKeyed(value)
    }

    private fun keyJson(m: Result<Scalar>): JsonElement = when (m) {
        is Result.Empty -> JsonNull
        is Result.Error -> JsonPrimitive(m.error)
        is Result.Value -> aliasJson(m.v)
    }

    private fun aliasJson(m: Scalar): JsonElement = JsonPrimitive(m.value)

    internal fun keyText(m: Scalar): String = m.value.toString()

    /**
     * Element order is tail, then head, then the group object; absent tail or head entries are
     * skipped, not written as null.
     */
    private fun keyedValues(a: GroupLimit<Scalar>): List<JsonElement> {
        val tail = encodeValue(a)
        val head = a.dispatch(
            unbounded = NullKeyedPrimitive,
            windowed = KeyPrimitive,
            unique = CountPrimitive,
            any = AnyKeyPrimitive
        )
        val payloads = a.dispatch(
            unbounded = KeyedObjectOpen,
            windowed = KeyedObjectEntries,
            unique = KeyedObjectCount,
            any = KeyedObjectAny
        )
        return buildList {
            if (tail != null) add(tail)
            if (head != null) add(head)
            add(payloads)
        }
    }

    private fun encodeStringKeyed(a: GroupLimit<String>): List<JsonElement> {
        val tail = encodeValue(a)
        val head = a.dispatch(
            unbounded = NullStringPrimitive,
            windowed = StringPrimitive,
            unique = CountStringPrimitive,
            any = AnyStringPrimitive
        )
        val payloads = a.dispatch(
            unbounded = StringObjectOpen,
            windowed = StringObjectEntries,
            unique = StringObjectCount,
            any = StringObjectAny
        )
        return buildList {
            if (tail != null) add(tail)
            if (head != null) add(head)
            add(payloads)
        }
    }

    /**
     * Unbounded limits yield null here, so no tail element is written for them.
     */
    private fun <K : Comparable<K>> encodeValue(a: GroupLimit<K>): JsonElement? = a.dispatch(
        unbounded = EmptyPrimitiveSingle,
        windowed = WildcardPrimitive,
        unique = UpperPrimitive,
        any = ExtraPrimitive
    )

    /**
     * Exhaustive over the four GroupLimit kinds, so a new kind fails to compile until every
     * dispatch call handles it.
     */
    private fun <T, K : Comparable<K>> GroupLimit<K>.dispatch(
        unbounded: (GroupLimit.UnboundedLimit<K>) -> T,
        windowed: (GroupLimit.WindowedLimit<K>) -> T,
        unique: (GroupLimit.UniqueLimit<K>) -> T,
        any: (GroupLimit.CountLimit<K>) -> T,
    ): T = when (this) {
        is GroupLimit.UnboundedLimit -> unbounded(this)
        is GroupLimit.WindowedLimit -> windowed(this)
        is GroupLimit.UniqueLimit -> unique(this)
        is GroupLimit.CountLimit -> any(this)
    }

    // Empty arrays become null, single-element arrays are unwrapped and null object fields are dropped.
    private fun simplify(input: JsonElement): JsonElement = when {
        // Checked before the size-one case, so an empty array never reaches first().
        input is JsonArray && input.isEmpty() -> JsonNull
        // Recursion means nested singletons collapse fully, e.g. [[5]] becomes 5.
        input is JsonArray && input.size == 1 -> simplify(input.first())
        input is JsonArray -> JsonArray(input.map { simplify(it) })
        input is JsonObject -> buildMap {
            // Only null values are dropped; a field whose value simplifies to null afterwards is
            // kept.
            for (e in input) if (e.value !is JsonNull) {
                put(e.key, simplify(e.value))
            }
        }.let { JsonObject(it) }
        else -> input
    }

    private fun commandCode(q: Reduction): Char = when (q) {
        is Reduction.Add -> 'p'
        is Reduction.Mul -> 'm'
        is Reduction.Max -> 'v'
        is Reduction.Min -> 'n'
    }

    /**
     * Codes are joined without separators, so each count directly follows its letter.
     */
    private fun printCommands(list: List<Reduction>): String = list.joinToString(separator = "", transform = PrintOneRef)

    /**
     * A count of 1 is omitted, so Mul with count 1 prints "m" and with count 4 prints "m4".
     */
    fun printCommand(q: Reduction) = if (q.count == 1) commandCode(q).toString() else commandCode(q).toString() + q.count
}
