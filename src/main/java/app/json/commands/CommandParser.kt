/*
 * Turns a JSON tree into CrdtState nodes: parse calls parseRoot, which flattens nested arrays into
 * one list, and parseList then picks a shape by the list's size and its leading elements. A
 * leading string of reduction letters (p, m, n, v) becomes a PrimitiveCommands prefix. A group
 * name (w, u<n>, x<n>) followed by a cutoff and an object becomes a grouped node built by one of
 * two factories. A lone object becomes a keyed map, and anything else becomes a list of scalar
 * results; object values recurse through parseRoot, so every level follows the same rules.
 */
package app.json.commands

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

object CommandParser {
    /**
     * Builds a group's payload once makeGroup has read its kind and count; K is the cutoff's key
     * type, so a string cutoff and a numeric or null cutoff go to different factories.
     */
    interface CommandFactory<K> {
        fun buildWindowed(key: K, node: JsonObject): CommandNode
        fun buildUnique(count: Int, key: K, node: JsonObject): CommandNode
        fun buildCount(count: Int, key: K, node: JsonObject): CommandNode

        /**
         * Used for null and numeric cutoffs; every value is parsed first, and then only numeric
         * keys survive in the MapPayload, so {"1": 5, "a": 6} keeps only IntegerScalar(1).
         */
        object IndexedCommandFactory : CommandFactory<Scalar?> {
            // Only keys made of digits and dots are kept; they become scalar keys.
            private fun <A> indexKeys(map: Map<String, A>): Map<Scalar, A> {
                val result = HashMap<Scalar, A>(map.size, 1f)
                for ((key, value) in map) {
                    // At least one digit is required, so "" and ".." are dropped; "1.5" becomes
                    // DecimalScalar(1.5) through parseScalar.
                    if (key.any(Char::isDigit) && key.none { it != '.' && !it.isDigit() }) {
                        result[CommandParser.parseScalar(key)] = value
                    }
                }
                return result
            }

            override fun buildWindowed(key: Scalar?, node: JsonObject): CommandNode =
                node.mapValues { CommandParser.parseRoot(it.value) }.let {
                    CommandNode.MapPayload(
                        GroupLimit.WindowedLimit(key, indexKeys(it))
                    )
                }

            override fun buildUnique(count: Int, key: Scalar?, node: JsonObject): CommandNode =
                node.mapValues { CommandParser.parseRoot(it.value) }.let {
                    CommandNode.MapPayload(
                        GroupLimit.UniqueLimit(count, key, indexKeys(it))
                    )
                }

            override fun buildCount(count: Int, key: Scalar?, node: JsonObject): CommandNode =
                node.mapValues { CommandParser.parseRoot(it.value) }.let {
                    CommandNode.MapPayload(
                        GroupLimit.CountLimit(count, key, indexKeys(it))
                    )
                }
        }

        /**
         * Used for string and boolean cutoffs; all keys are kept as plain strings, so a true
         * cutoff arrives here as the key "true".
         */
        object NamedCommandFactory : CommandFactory<String> {
            override fun buildWindowed(key: String, node: JsonObject): CommandNode =
                node.mapValues { CommandParser.parseRoot(it.value) }.let {
                    CommandNode.StringPayload(GroupLimit.WindowedLimit(key, it))
                }

            override fun buildUnique(count: Int, key: String, node: JsonObject): CommandNode =
                node.mapValues { CommandParser.parseRoot(it.value) }.let {
                    CommandNode.StringPayload(GroupLimit.UniqueLimit(count, key, it))
                }

            override fun buildCount(count: Int, key: String, node: JsonObject): CommandNode =
                node.mapValues { CommandParser.parseRoot(it.value) }.let {
                    CommandNode.StringPayload(GroupLimit.CountLimit(count, key, it))
                }
        }
    }

    /**
     * Splices nested arrays recursively, so [[1,[2]],3] becomes [1,2,3]; a non-array becomes a
     * one-element list, which is why parseList sees a lone object as size 1.
     */
    private fun flatten(json: JsonElement): List<JsonElement> = when (json) {
        is JsonArray -> json.flatMap { flatten(it) }
        else -> listOf(json)
    }

    // Dispatches a JSON element by kind: JsonNull, JsonObject, JsonArray, or a
    // primitive, which is passed as its string content or parsed as a scalar.
    private fun <T : Any> dispatch(
        json: JsonElement,
        nullCase: () -> T,
        stringCase: (String) -> T,
        scalarCase: (Scalar) -> T,
        arrayCase: (JsonArray) -> T,
        groupCase: (JsonObject) -> T,
    ): T = when (json) {
        is JsonNull -> nullCase()
        is JsonObject -> groupCase(json)
        is JsonArray -> arrayCase(json)
        // A boolean is no number, so it is passed as its text, as a string is.
        is JsonPrimitive -> when (json.isString || json.booleanOrNull != null) {
            true -> stringCase(json.content)
            // The number's text picks the scalar kind: "3" gives IntegerScalar(3) and "3.5" gives
            // DecimalScalar(3.5).
            false -> scalarCase(parseScalar(json.content))
        }
    }

    // Builds the grouped node for a group name "w", "u<n>" or "x<n>"; n defaults to 1.
    private fun <K> makeGroup(key: K, commands: PrimitiveCommands?, groupName: String, json: JsonObject, factory: CommandFactory<K>): StateNode {
        // Precondition: groupName is non-empty and accepted by isGroupName, or first() throws.
        val chars = groupName.toList()
        val command = chars.first()
        // "x12" gives count 12 and "u" gives count 1; a count beyond Int range makes toInt throw
        // NumberFormatException.
        val count = chars.drop(1).let { if (it.isEmpty()) 1 else it.joinToString("").toInt() }
        return when {
            // w takes no count, so "w" with trailing digits falls to the error branch.
            command == 'w' && chars.drop(1).isEmpty() -> StateNode(commands?.commands, factory.buildWindowed(key, json))
            command == 'u' -> StateNode(commands?.commands, factory.buildUnique(count, key, json))
            command == 'x' -> StateNode(commands?.commands, factory.buildCount(count, key, json))
            else -> throw IllegalArgumentException("invalid group command")
        }
    }

    // Array and object cutoffs are reported as error results.
    private fun parseGroup(
        commands: PrimitiveCommands?,
        groupName: String,
        cutoff: JsonElement,
        groupNode: JsonObject,
    ): Result<StateNode> = dispatch(
        cutoff,
        nullCase = { Result.Value(makeGroup(null, commands, groupName, groupNode, CommandFactory.IndexedCommandFactory)) },
        stringCase = { s -> Result.Value(makeGroup(s, commands, groupName, groupNode, CommandFactory.NamedCommandFactory)) },
        scalarCase = { s -> Result.Value(makeGroup(s, commands, groupName, groupNode, CommandFactory.IndexedCommandFactory)) },
        arrayCase = { Result.Error("{bad cutoff}") },
        groupCase = { Result.Error("{bad cutoff}") },
    )

    /**
     * Accepts exactly "w", or u or x followed by zero or more digits, such as "u", "u3" or "x12";
     * "w2" and "y" are rejected.
     */
    private fun isGroupName(json: JsonElement): Boolean {
        if (json !is JsonPrimitive || !json.isString) return false
        val content = json.content
        return when {
            content.isEmpty() -> false
            content == "w" -> true
            content[0] !in "ux" -> false
            else -> content.drop(1).all(Char::isDigit)
        }
    }

    /**
     * True only for a string that parseCommands accepts, such as "pm2", but not "" or "pz"; group
     * letters lie outside p, m, n and v, so no string is both a group name and a command list.
     */
    private fun isCommandList(json: JsonElement): Boolean =
        (json as? JsonPrimitive)?.takeIf { it.isString }?.let { parseCommands(it.content) } != null

    /**
     * Branches are tried from top to bottom, so ["p", 1, 2] reaches the command-prefixed array
     * case only after the 4-, 3-, 1- and 2-element patterns fail.
     */
    private fun parseList(json: List<JsonElement>): CrdtState = when {
        json.isEmpty() -> CrdtState(Result.Empty)

        // For ["p", "x3", 10, {"1": 7}] this gives commands [Add(1)] and a count group of 3 keyed
        // by IntegerScalar(10); parseCommands runs again here because isCommandList kept only a
        // boolean.
        json.size == 4 && isCommandList(json[0]) && isGroupName(json[1]) && json[3] is JsonObject -> json.let { (cmd, name, cutoff, value) ->
            parseGroup(
                (cmd as? JsonPrimitive)?.takeIf { it.isString }?.let { parseCommands(it.content) },
                name.jsonPrimitive.content,
                cutoff,
                value as JsonObject,
            ).let { CrdtState(it) }
        }

        // The same group shape without a command prefix, such as ["u2", null, {...}].
        json.size == 3 && isGroupName(json[0]) && json[2] is JsonObject -> json.let { (name, cutoff, value) ->
            parseGroup(
                null,
                name.jsonPrimitive.content,
                cutoff,
                value as JsonObject,
            ).let { CrdtState(it) }
        }

        json.size == 1 && json[0] is JsonObject -> (json[0] as JsonObject).let { value ->
            CrdtState(Result.Value(StateNode(null, parseObject(value))))
        }

        // A command string followed by an object applies the reductions to a keyed map instead of
        // a list.
        json.size == 2 && isCommandList(json[0]) && json[1] is JsonObject -> json.let { (cmd, value) ->
            CrdtState(
                Result.Value(
                    StateNode(
                        (cmd as? JsonPrimitive)?.takeIf { it.isString }?.let { parseCommands(it.content) }?.commands,
                        parseObject(value as JsonObject),
                    )
                )
            )
        }

        // Any other command-prefixed list: the rest becomes scalar results, so ["v", 1, 2] gives
        // Max(1) over [1, 2].
        json.size > 1 && isCommandList(json[0]) -> CrdtState(
            Result.Value(
                StateNode(
                    (json[0] as? JsonPrimitive)?.takeIf { it.isString }?.let { parseCommands(it.content) }?.commands,
                    parseArray(json.drop(1)),
                )
            )
        )

        else -> CrdtState(Result.Value(StateNode(null, parseArray(json))))
    }

    @JvmStatic
    fun parse(json: JsonElement): CrdtState = parseRoot(json)

    /**
     * A null root and an empty array both yield Result.Empty, the latter through parseList.
     */
    private fun parseRoot(json: JsonElement): CrdtState =
        if (json !is JsonNull) flatten(json).let(::parseList) else CrdtState(Result.Empty)

    private fun parseArray(json: List<JsonElement>): CommandNode =
        CommandNode.Primitive(json.map { parseElement(it) })

    /**
     * Strings and booleans become errors carrying their text, so "abc" gives Error("abc"); null
     * becomes Result.Empty.
     */
    private fun parseElement(json: JsonElement): Result<Scalar> =
        dispatch(
            json,
            nullCase = { Result.Empty },
            stringCase = { s -> Result.Error(s) },
            scalarCase = { s -> Result.Value(s) },
            arrayCase = { Result.Error("{Array}") },
            groupCase = { Result.Error("{object}") },
        )

    // HashMap initial capacity = entries.size at load factor 1.0 → the
    // backing table sizes once up front, zero rehashes during insert.
    private fun parseObject(json: JsonObject): CommandNode {
        val map = HashMap<String, CrdtState>(json.size, 1f)
        // Each value recurses through parseRoot, so nested objects and groups follow the same
        // rules at any depth.
        json.forEach { key, value -> map[key] = parseRoot(value) }
        // Plain objects get UnboundedLimit, unlike the w, u and x groups, which carry a count or
        // cutoff.
        return CommandNode.StringPayload(GroupLimit.UnboundedLimit(map))
    }

    /**
     * Text that fits a Long becomes IntegerScalar; anything else, such as "2.0" or "1e3", is
     * parsed as a Double.
     */
    private fun parseScalar(text: String): Scalar = when (val long = text.toLongOrNull()) {
        null -> Scalar.DecimalScalar(text.toDouble())
        else -> Scalar.IntegerScalar(long)
    }

    // A digit directly after a command letter sets that command's count;
    // any other character makes the whole string invalid.
    private fun parseCommands(commands: String): PrimitiveCommands? {
        // A digit sets the count of the command before it, so "p2" gives [Add(2)].
        val result = ArrayList<Reduction>(commands.length)
        var afterCommand = false
        for (ch in commands) {
            if (ch.isDigit() && afterCommand) {
                result[result.lastIndex] = result.last().withCount(ch.digitToInt())
                // Clearing the flag means a second digit, as in "p23", is read as a command letter
                // and rejects the string.
                afterCommand = false
            } else {
                // Any character other than p, m, n or v, including a leading digit, returns null
                // for the whole string.
                result.add(parseReduction(ch) ?: return null)
                afterCommand = true
            }
        }
        // An empty string yields null, so this function never wraps an empty list.
        return if (result.isNotEmpty()) PrimitiveCommands(result) else null
    }

    /**
     * Every reduction starts with count 1; parseCommands may replace it with a single digit from 0
     * to 9 through withCount.
     */
    private fun parseReduction(ch: Char): Reduction? = when (ch) {
        'p' -> Reduction.Add(1)
        'm' -> Reduction.Mul(1)
        'n' -> Reduction.Min(1)
        'v' -> Reduction.Max(1)
        else -> null
    }
}
