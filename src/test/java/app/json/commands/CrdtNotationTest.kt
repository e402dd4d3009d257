/*
 * Checks the array notation used for CRDT states and the command parser. Text is decoded with the
 * state serializer and encoded again, and the result is compared as a JSON tree, so spacing does
 * not matter. The merge test shows how subtractive and additive merges treat errors and groups.
 * The last test shows how command letters and counts in the first array element turn into
 * reductions.
 */
package app.json.commands

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Test

class CrdtNotationTest {
    /**
     * Decodes and re-encodes, then parses the output to a tree so it is compared by structure
     * rather than by exact text.
     */
    private fun roundTrip(text: String): JsonElement =
        Json.parseToJsonElement(Json.encodeToString(CrdtStateSerializer, Json.decodeFromString(CrdtStateSerializer, text)))

    @Test
    fun eachFormReadsBackAsWritten() {
        // Each input should come back as the same tree; the input itself is the failure message.
        listOf(
            "5", "null", "[1,null,2.5]", """["pv3",1,2,3,4]""", """["m4",2,"{bad}"]""",
            """{"a":["p",1],"b":2}""", """["w",10,{"10":1,"12":["v",2]}]""", """["x2",7,{"7":["p",1],"9":["p",2]}]""",
            """["u3","k",{"k":{"s":1}}]""", """["n","x2",null,{"1":1}]""",
        ).forEach { assertEquals(it, Json.parseToJsonElement(it), roundTrip(it)) }
        // a boolean is no number: it stays as its text
        assertEquals(Json.parseToJsonElement("""[1,"true"]"""), roundTrip("[1,true]"))
    }

    private fun parse(text: String) = CommandParser.parse(Json.parseToJsonElement(text))

    private fun text(state: CrdtState) = Json.encodeToString(CrdtStateSerializer, state)

    @Test
    fun mergesOfStatesKeepWhatTheirRulesSay() {
        // One merger serves both checks below.
        val merger = ValueMerger.create()
        // two different errors leave nothing of a change, whichever comes first
        assertEquals("null", text(merger.mergeSubtractive(CrdtState(Result.Error("b")), CrdtState(Result.Error("a")))))
        assertEquals("null", text(merger.mergeSubtractive(CrdtState(Result.Error("a")), CrdtState(Result.Error("b")))))
        // groups that hold no distinct values set no bound, so none is dropped
        assertEquals(Json.parseToJsonElement("""["u",null,{"1":["p",1],"2":["p",1]}]"""),
            Json.parseToJsonElement(text(merger.mergeAdditive(parse("""["u1",null,{"2":["p",1]}]"""), parse("""["u1",null,{"1":["p",1]}]""")))))
    }

    @Test
    fun commandLettersAndCountsParse() {
        val state = CommandParser.parse(Json.parseToJsonElement("""["pm2vn3",1]"""))
        // "pm2vn3" splits into letters with optional counts: p gives Add(1), m2 gives Mul(2), v
        // with no count gives Max(1), and n3 gives Min(3).
        assertEquals(listOf(Reduction.Add(1), Reduction.Mul(2), Reduction.Max(1), Reduction.Min(3)), state.state.value()?.commands)
    }
}
