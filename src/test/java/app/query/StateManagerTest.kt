/*
 * Drives the query engine with plain Kotlin values. PlainValues reads maps, lists, numbers and
 * strings, and Event exposes a name and property pairs as a query context. A StateManager is built
 * from a JSON project definition and given events or partial environments through runEvaluations
 * and processEvent. Tests then read each query's state as JSON and the active queries from a
 * snapshot. Other tests merge serialized state from elsewhere, encode only the changes between two
 * snapshots, and check that a bad definition drops its query or fails creation.
 */
package app.query

import app.json.commands.PrimitiveSerializer
import app.runtime.PropertyObject
import app.runtime.QueryContext
import app.runtime.ValueConverter
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Plain Kotlin values (maps, lists, numbers, strings) as the engine's values. */
object PlainValues : ValueConverter<Any?> {
    /**
     * Walks the path one key at a time, and any step that is not a map gives null; an empty path
     * returns the value itself.
     */
    fun at(value: Any?, path: List<String>): Any? = path.fold(value) { v, key -> (v as? Map<*, *>)?.get(key) }

    override fun asDouble(value: Any?) = (value as? Number)?.toDouble()
    override fun asLong(value: Any?) = (value as? Number)?.toLong()
    override fun asString(value: Any?) = value as? String
    override fun asBoolean(value: Any?) = value as? Boolean
    /**
     * Both lookups of a map go through `at`, so plain and full reads of a path agree; a value that
     * is not a map gives null.
     */
    override fun asPropertyObject(value: Any?) = (value as? Map<*, *>)?.let { map ->
        object : PropertyObject<Any?> {
            override fun getValue(path: List<String>) = at(map, path)
            override fun get(path: List<String>) = at(map, path)
        }
    }
    override fun size(value: Any?) = (value as? List<*>)?.size
    override fun get(value: Any?, index: Int) = (value as? List<*>)?.getOrNull(index)
    override fun getValue(value: Any?, path: List<String>) = at(value, path)
}

class Event(override val name: String, private vararg val properties: Pair<String, Any?>) : QueryContext<Any?> {
    /**
     * A null path reads as empty and returns the whole property map; with duplicate keys, the last
     * pair wins.
     */
    override fun lookup(path: List<String>?) = PlainValues.at(properties.toMap(), path.orEmpty())
    override fun lookupAll(path: List<String>?) = lookup(path)
}

class StateManagerTest {
    private val now = 1_000_000L

    // 1: two page views of a "sport" section; 2: three clicks; 3: a click in the last second;
    // 4: first-party segment 7; 5: lookalike model m1 scoring 0.5 or more; 6: an unknown command.
    private val project = """
        {"queries": {"queries": {
            "1": {"c": "cw", "i": [0, {"c": "ps", "i": [0, 0]}, {"c": "ge", "i": [2]}]},
            "2": {"c": "cw", "i": [1, {"r": "t"}, {"c": "ge", "i": [3]}]},
            "3": {"c": "tw", "i": [{"c": "cw", "i": [1, {"r": "t"}]}, 1000, 10]},
            "4": {"c": "ifp", "i": ["7"]},
            "5": {"c": "lm", "i": ["m1", {"c": "ge", "i": [0.5]}]},
            "6": {"c": "zz", "i": []}},
          "literalsLookup": ["sport"], "eventsLookup": ["PageView", "Click"], "propertiesLookup": [["section"]],
          "eventSegments": {"PageView": ["1"], "Click": ["2", "3"], "SegmentEntry": ["4"], "!UpdateLookalikeModels": ["5"]},
          "stateSyncReplays": []},
         "queries_metadata": {"1": "c1", "2": "c2", "3": "c3", "4": "c4", "5": "c5", "6": "c6"}}
    """

    private fun manager(text: String = project) =
        StateManager.create(Json.decodeFromString(ProjectDefinition.serializer(), text), PlainValues)

    /**
     * Starts a user from empty query states and no environment values, in "session-1" with no
     * events, and keeps only the user state.
     */
    private fun started(manager: StateManager<Any?>) = manager.runQueries(
        UserState.create(QueryStates.empty(), emptyMap(), MutableEnvironment.create { now }), "session-1", emptyList(),
    ).userState

    /**
     * The primitive serializer gives compact arrays such as ["p",2], which the assertions compare
     * as text.
     */
    private fun UserState.state(id: String) = PrimitiveSerializer.toJson(queryStates.getValue(id).state).toString()

    private fun UserState.active() = toSnapshot().activeKeys

    @Test
    fun queriesOfAProjectDefinitionFollowEventsAndTheEnvironment() {
        val manager = manager()
        val user = started(manager)
        // The unknown command leaves query 6 without a state.
        assertEquals(setOf("1", "2", "3", "4", "5"), user.queryStates.keys)
        assertEquals(emptySet<String>(), user.active())

        // Two of the three sections match the literal "sport", so query 1 counts 2 and meets its
        // minimum. The click five seconds ago counts 1 toward query 2 and falls outside query 3's
        // one-second window.
        val events = manager.runEvaluations(user, listOf(
            Event("PageView", "section" to "sports"), Event("PageView", "section" to "news"),
            Event("PageView", "section" to "sport/live"), Event("Click", "time" to now - 5000),
        ))
        assertEquals(emptyList<String>(), events.errors)
        assertEquals(setOf("1"), events.userState.active())
        assertEquals("""["p",2]""", events.userState.state("1"))
        assertEquals("""["p",1]""", events.userState.state("2"))

        val more = manager.runEvaluations(events.userState, listOf(
            Event("Click", "time" to now - 100), Event("SegmentEntry", "segment_number" to 7),
        )).userState
        // The click 100 ms ago is inside query 3's window, and segment 7 activates query 4. Query
        // 2, at two clicks, is still short of three.
        assertEquals(setOf("1", "3", "4"), more.active())
        assertEquals("""["w",9990,{"9999":["p",1]}]""", more.state("3"))

        // Model m1's score is tested against 0.5, so 0.7 activates query 5 and 0.2 on the same
        // user does not.
        val scored = manager.processEvent(more, PartialEnvironment(lookalikeModels = mapOf("m1" to mapOf("s" to mapOf("score" to 0.7)))))
        assertEquals(setOf("1", "3", "4", "5"), scored.userState.active())
        val low = manager.processEvent(more, PartialEnvironment(lookalikeModels = mapOf("m1" to mapOf("s" to mapOf("score" to 0.2)))))
        assertFalse("5" in low.userState.active())
        // third-party segments leave the first-party ones as they are, for the next entry to add to
        val thirdParty = manager.processEvent(more, PartialEnvironment(segments = mapOf("3p" to mapOf("3001" to true)))).userState
        // An entry for segment 8 cannot satisfy query 4 by itself, so query 4 staying active shows
        // that segment 7 survived the third-party update.
        assertTrue("4" in manager.runEvaluations(thirdParty, listOf(Event("SegmentEntry", "segment_number" to 8))).userState.active())
    }

    @Test
    fun synchronisedStateIsJoinedAndOnlyChangesAreEncoded() {
        val manager = manager()
        val user = manager.runEvaluations(started(manager), listOf(Event("Click", "time" to now - 100), Event("Click", "time" to now - 50))).userState

        // Query 2's remote entry is keyed c2, its metadata value, and is taken. Query 1's entry is
        // keyed "old", not c1, and is left out of the returned JSON.
        val (first, firstJson) = manager.mergeSerializedState(user, """{"2": {"c2": ["p", 3]}, "1": {"old": ["p", 9]}}""")
        assertEquals("""{"2":["p",3]}""", firstJson)
        // A later remote 5 replaces 3, and the 4 merged next leaves 5 in place, so the joined
        // count keeps the larger value.
        val (joined, joinedJson) = manager.mergeSerializedState(first.userState, """{"2": {"c2": ["p", 5]}}""")
        assertEquals("""{"2":["p",5]}""", joinedJson)
        assertEquals("""{"2":["p",5]}""", manager.mergeSerializedState(joined.userState, """{"2": {"c2": ["p", 4]}}""").second)

        // Two own clicks and five elsewhere reach the three that query 2 asks for.
        assertFalse("2" in joined.userState.active())
        // The merge alone left query 2 inactive; an evaluation with an empty environment applies
        // the joined count, while its own state stays at the two local clicks.
        val refreshed = manager.processEvent(joined.userState, PartialEnvironment()).userState
        assertTrue("2" in refreshed.active())
        assertEquals("""["p",2]""", refreshed.state("2"))

        val before = refreshed.toSnapshot()
        val after = manager.runEvaluations(refreshed, listOf(Event("Click", "time" to now - 10))).userState.toSnapshot()
        // Only queries whose state changed are encoded, under their metadata keys. Query 2 rises
        // to 3, and query 3's window now holds all three recent clicks.
        assertEquals("""{"2":{"c2":["p",3]},"3":{"c3":["w",9990,{"9999":["p",3]}]}}""", manager.encodeMergedState(after, before))
        assertEquals("{}", manager.encodeMergedState(before, before))
    }

    @Test
    fun aJoinedMulStateKeepsTheSmallerValue() {
        val manager = manager()
        val (first, _) = manager.mergeSerializedState(started(manager), """{"2": {"c2": ["m", 5]}}""")
        // For this state the join keeps the smaller of 5 and 3.
        assertEquals("""{"2":["m",3]}""", manager.mergeSerializedState(first.userState, """{"2": {"c2": ["m", 3]}}""").second)
    }

    @Test
    fun aMalformedDefinitionDropsItsQueryAndABadIndexFailsCreation() {
        assertFalse("6" in started(manager()).queryStates)
        // Query 1's event index 9 lies past the two names in eventsLookup, so creation throws
        // instead of dropping the query.
        val badIndex = project.replace("""[0, {"c": "ps", "i": [0, 0]}""", """[9, {"c": "ps", "i": [0, 0]}""")
        assertTrue(runCatching { manager(badIndex) }.exceptionOrNull() is IndexOutOfBoundsException)
    }

    @Test
    fun stringMatchersOfAQueryTestTheEventsPropertiesAndABadPatternDropsOnlyItsQuery() {
        // A link whose url: 1, matches a wildcard; 2, matches a regular expression; 3, contains a
        // text; 4, matches another wildcard; 5, matches a pattern that does not compile, so only
        // that query is dropped.
        val match = { c: String, literal: Int -> """{"c": "cw", "i": [0, {"c": "$c", "i": [0, $literal]}, {"c": "ge", "i": [1]}]}""" }
        val manager = manager("""
            {"queries": {"queries": {"1": ${match("y", 0)}, "2": ${match("z", 1)}, "3": ${match("pc_", 2)}, "4": ${match("y", 3)}, "5": ${match("z", 4)}},
              "literalsLookup": ["https://*.com/sport/a?", "/a[0-9]$", "/sport/", "*.com", "("], "eventsLookup": ["Link"],
              "propertiesLookup": [["url"]], "eventSegments": {"Link": ["1", "2", "3", "4", "5"]}, "stateSyncReplays": []},
             "queries_metadata": {"1": "c1", "2": "c2", "3": "c3", "4": "c4", "5": "c5"}}
        """)
        val user = manager.runEvaluations(started(manager), listOf(Event("Link", "url" to "https://example.com/sport/a1"))).userState
        // The "?" wildcard matches the single "1", the expression ends in a digit after "/a", and
        // "/sport/" is contained in the url. "*.com" does not match, since the url goes on past
        // ".com", and "(" fails to compile.
        assertEquals(setOf("1", "2", "3"), user.active())
    }
}
