/*
 * Checks the SDK's Moshi instance on its own wrapper types and on query states. Maybe and Either
 * fields nested in a Pair must survive a write followed by a read, and numbers with no fraction
 * are written without one. Query states must serialize to a fixed JSON shape, read back equal, and
 * still read correctly when an unknown field is present.
 */
package app.json.adapters

import app.json.commands.CommandParser
import app.query.QueryResult
import app.query.QueryState
import app.query.QueryStates
import com.squareup.moshi.Types
import functional.Absent
import functional.Either
import functional.Maybe
import functional.Present
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import sdk.core.createMoshi

class MoshiSetTest {
    // The SDK's own set
    private val moshi = createMoshi()

    @Test
    fun maybeAndEitherFieldsRoundTrip() {
        val type = Types.newParameterizedType(
            Pair::class.java,
            Types.newParameterizedType(Maybe::class.java, String::class.java),
            Types.newParameterizedType(Either::class.java, String::class.java, Long::class.javaObjectType),
        )
        // The Pair is written as a two-element JSON array.
        val adapter = moshi.adapter<Pair<Maybe<String>, Either<String, Long>>>(type)
        listOf(Present("a") to Either.right(5L), Absent to Either.left("five")).forEach {
            assertEquals(it, adapter.fromJson(adapter.toJson(it)))
        }
        // Absent is written as null, and Either.left as its bare value with no wrapper.
        assertEquals("""[null,"five"]""", adapter.toJson(Absent to Either.left("five")))
        // A whole Double such as 3.0 is written as 3, while 2.5 keeps its fraction.
        assertEquals("""{"n":3,"x":2.5}""", moshi.adapter(Any::class.java).toJson(mapOf("n" to 3.0, "x" to 2.5)))
    }

    @Test
    fun queryStatesRoundTripThroughTheBridges() {
        val states = QueryStates.create(mapOf("1" to QueryState("c1", CommandParser.parse(Json.parseToJsonElement("""["p",2]""")), QueryResult(true), mapOf("s" to setOf("a")))))
        val adapter = moshi.adapter(QueryStates::class.java)
        val json = adapter.toJson(states)
        // Each state is keyed by its id, and its command state is written in the same array
        // notation it was parsed from.
        assertEquals("""{"1":{"checksum":"c1","state":["p",2],"result":{"result":true},"activations":{"s":["a"]}}}""", json)
        assertEquals(states, adapter.fromJson(json))
        // A field the serializer does not know sends the read through Moshi's own adapters.
        assertEquals(states, adapter.fromJson(json.replace("\"checksum\"", "\"extra\":1,\"checksum\"")))
    }
}
