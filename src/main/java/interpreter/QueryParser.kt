/*
 * Compiles query definitions written as a JSON expression tree into query objects built by
 * Predicates and Queries. parse packs the definitions' lookup tables into one Lookups, then
 * evaluates each query with evaluateValue. evaluateValue turns plain values into Kotlin values and
 * hands every FunctionCall or FunctionRef to the commands table by name. Each command resolves or
 * evaluates its own arguments and calls one Predicates or Queries factory, so nested calls are
 * built bottom-up by recursion. Integers in event, property, literal, trie and subexpression
 * positions are indices into those tables, and parsed subexpressions are cached in a map shared by
 * all queries of one parse call.
 */
package interpreter

import app.runtime.PropertyObject
import app.runtime.ValueConverter
import app.query.FuzzyTrie
import app.query.EventName
import app.query.Predicates
import app.query.PropertyIdentifier
import app.query.Queries
import app.query.Query
import app.query.QueryDefinition
import app.query.SubexpressionRef

/**
 * Each instance makes one Predicates and one Queries over the given converter and reuses them for
 * every parse call. The parser keeps no per-call data in its fields: lookup tables and the
 * subexpression cache live in the Lookups that parse builds, so one parser can handle several
 * QueryDefinitions in turn.
 */
class QueryParser<P>(
    valueConverter: ValueConverter<P>
) {
    private val predicates: Predicates<P> =
        Predicates(valueConverter)
    /**
     * Queries is given the predicates instance above, so this field must stay declared after it;
     * Kotlin runs property initialisers in declaration order, and swapping them would pass an
     * uninitialised value.
     */
    private val queryBuilder: Queries<P> =
        Queries(valueConverter, predicates)

    /**
     * Maps each command name to a builder that receives the lookups, the name and the raw,
     * unevaluated argument expressions; no entry reads the name. Because arguments arrive raw,
     * each entry decides per position how to treat them. It may resolve an index through
     * propertyPath, eventName, literal, ahoCorasickMatcher or resolveSubexpression, pass the
     * Primitive through untouched, or evaluate it recursively. Most entries check arity with
     * require, whose IllegalArgumentException parse catches. "s", "cx", "w", "x" and "e" read
     * args[0] without a check and ignore further arguments.
     */
    private val commands: kotlin.collections.Map<String, Function3<Lookups, String, List<JsonExpression>, Any>> =
        mapOf(
            "af_i" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                val padded = padArguments(args, 3, DefaultArgs.defaultPredicate)
                // padArguments adds at most one default, so two arguments become [path, predicate,
                // t] with the last predicate resolving to predicates.any(). A single argument
                // leaves two elements and fails this require.
                require(padded.size == 3)
                predicates.allMatch(
                    propertyPath(lookups, padded[0]).value,
                    evaluateValue(lookups, padded[1]) as (P?) -> Boolean,
                    evaluateValue(lookups, padded[2]) as (P?) -> Boolean,
                )
            },
            "af_l" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                val padded = padArguments(args, 3, DefaultArgs.defaultPredicate)
                // The middle argument is cast as a mapper over an Int rather than as a predicate;
                // only the last slot may be omitted.
                require(padded.size == 3)
                predicates.mapSize(
                    propertyPath(lookups, padded[0]).value,
                    evaluateValue(lookups, padded[1]) as (Int) -> Any,
                    evaluateValue(lookups, padded[2]) as (P?) -> Boolean,
                )
            },
            "af_m" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                val padded = padArguments(args, 4, DefaultArgs.defaultPredicate)
                // Four slots: two property paths, a Double mapper and a predicate. Only the last
                // may be omitted, and it defaults to "t".
                require(padded.size == 4)
                predicates.maxAtPath(
                    propertyPath(lookups, padded[0]).value,
                    propertyPath(lookups, padded[1]).value,
                    evaluateValue(lookups, padded[2]) as (Double) -> Any,
                    evaluateValue(lookups, padded[3]) as (Any?) -> Boolean,
                )
            },
            "af_n" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                val padded = padArguments(args, 4, DefaultArgs.defaultPredicate)
                require(padded.size == 4)
                predicates.minAtPath(
                    propertyPath(lookups, padded[0]).value,
                    propertyPath(lookups, padded[1]).value,
                    evaluateValue(lookups, padded[2]) as (Double) -> Any,
                    evaluateValue(lookups, padded[3]) as (Any?) -> Boolean,
                )
            },
            "af_p" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                val padded = padArguments(args, 4, DefaultArgs.defaultPredicate)
                require(padded.size == 4)
                predicates.productAtPath(
                    propertyPath(lookups, padded[0]).value,
                    propertyPath(lookups, padded[1]).value,
                    evaluateValue(lookups, padded[2]) as (Double) -> Any,
                    evaluateValue(lookups, padded[3]) as (Any?) -> Boolean,
                )
            },
            "af_s" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                val padded = padArguments(args, 4, DefaultArgs.defaultPredicate)
                require(padded.size == 4)
                predicates.sumAtPath(
                    propertyPath(lookups, padded[0]).value,
                    propertyPath(lookups, padded[1]).value,
                    evaluateValue(lookups, padded[2]) as (Double) -> Any,
                    evaluateValue(lookups, padded[3]) as (Any?) -> Boolean,
                )
            },
            "af_u" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                val padded = padArguments(args, 3, DefaultArgs.defaultPredicate)
                require(padded.size == 3)
                predicates.andOf(
                    propertyPath(lookups, padded[0]).value,
                    evaluateValue(lookups, padded[1]) as (P?) -> Boolean,
                    evaluateValue(lookups, padded[2]) as (P?) -> Boolean,
                )
            },
            "af_x" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                val padded = padArguments(args, 4, DefaultArgs.defaultPredicate)
                require(padded.size == 4)
                predicates.averageAtPath(
                    propertyPath(lookups, padded[0]).value,
                    propertyPath(lookups, padded[1]).value,
                    evaluateValue(lookups, padded[2]) as (Double) -> Any,
                    evaluateValue(lookups, padded[3]) as (Any?) -> Boolean,
                )
            },
            "as" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                arrayPredicate(lookups, args, AllPredicatesReference(predicates))
            },
            "os" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                arrayPredicate(lookups, args, AnyPredicateReference(predicates))
            },
            "acs_" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                // "acs_" and "pacs" differ only in the Predicates call. Both take a property path
                // first and an index into ahoCorasickLookup second.
                predicates.containsFuzzy(propertyPath(lookups, args[0]).value, ahoCorasickMatcher(lookups, args[1]))
            },
            "pacs" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.fuzzyPathMatches(propertyPath(lookups, args[0]).value, ahoCorasickMatcher(lookups, args[1]))
            },
            "cw" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                val padded = padArguments(args, 3, DefaultArgs.defaultMapper)
                require(padded.size == 3)
                // Omitting the third argument substitutes "i_", so the Long result goes through
                // predicates.identity(). The event may be a string or an index into eventsLookup.
                queryBuilder.count(
                    eventName(lookups, padded[0]),
                    evaluateValue(lookups, padded[1]) as (PropertyObject<P>?) -> Boolean,
                    evaluateValue(lookups, padded[2]) as (Long) -> Any,
                )
            },
            "ftn" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 3)
                queryBuilder.first(
                    evaluateValue(lookups, args[0]) as Query<Any, P>,
                    eventName(lookups, args[1]),
                    evaluateValue(lookups, args[2]) as Number,
                )
            },
            "ltn" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                val padded = padArguments(args, 4, JsonExpression.Primitive.LongValue(1L))
                // Three or four arguments are accepted; a missing fourth becomes LongValue 1,
                // which evaluateValue turns into 1.0 before it reaches last as a Number.
                require(padded.size == 4)
                queryBuilder.last(
                    evaluateValue(lookups, padded[0]) as Query<Any, P>,
                    eventName(lookups, padded[1]),
                    evaluateValue(lookups, padded[2]) as Number,
                    evaluateValue(lookups, padded[3]) as Number,
                )
            },
            "sq" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 1)
                queryBuilder.sequenceQuery(evaluateValue(lookups, args[0]) as Query<Any, P>)
            },
            "vq" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 1)
                queryBuilder.valueQuery(evaluateValue(lookups, args[0]) as Query<Any, P>)
            },
            "mxw" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                val padded = padArguments(args, 4, DefaultArgs.defaultMapper)
                require(padded.size == 4)
                // The third argument is passed as the PropertyIdentifier itself, not its value as
                // in the Predicates entries, and an omitted fourth argument becomes "i_".
                queryBuilder.maxWhere(
                    eventName(lookups, padded[0]),
                    evaluateValue(lookups, padded[1]) as (PropertyObject<P>?) -> Boolean,
                    propertyPath(lookups, padded[2]),
                    evaluateValue(lookups, padded[3]) as (Any?) -> Boolean,
                )
            },
            "ifp" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 1)
                // The segment name must be a StringValue; it is not resolved through
                // literalsLookup. An integer would arrive as a Double and fail the String cast
                // with a ClassCastException, which parse does not catch.
                queryBuilder.segment(evaluateValue(lookups, args[0]) as String)
            },
            "itp" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 4)
                // Arguments are string, string, BooleanValue, string in that order, each taken as
                // written rather than through the lookup tables.
                queryBuilder.thirdPartySegment(
                    evaluateValue(lookups, args[0]) as String,
                    evaluateValue(lookups, args[1]) as String,
                    evaluateValue(lookups, args[2]) as Boolean,
                    evaluateValue(lookups, args[3]) as String,
                )
            },
            "isp" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 4)
                queryBuilder.secondPartySegment(
                    evaluateValue(lookups, args[0]) as String,
                    evaluateValue(lookups, args[1]) as String,
                    evaluateValue(lookups, args[2]) as Boolean,
                    evaluateValue(lookups, args[3]) as String,
                )
            },
            "lm" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                // The second argument must evaluate to a predicate over Double?, for example a
                // FunctionCall of "g" with a threshold.
                queryBuilder.lookalikeModel(
                    evaluateValue(lookups, args[0]) as String,
                    evaluateValue(lookups, args[1]) as (Double?) -> Boolean,
                )
            },
            "tw" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                val padded = padArguments(args, 3, JsonExpression.Primitive.LongValue(100L))
                // Two or three arguments are accepted; an omitted third becomes LongValue 100,
                // evaluated to 100.0.
                require(padded.size == 3)
                queryBuilder.timeWindow(
                    evaluateValue(lookups, padded[0]) as Query<Any, P>,
                    evaluateValue(lookups, padded[1]) as Number,
                    evaluateValue(lookups, padded[2]) as Number,
                )
            },
            "acq" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                queryBuilder.andQuery(
                    evaluateValue(lookups, args[0]) as Query<Any, P>,
                    evaluateValue(lookups, args[1]) as Query<Any, P>,
                )
            },
            "ocq" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                queryBuilder.orQuery(
                    evaluateValue(lookups, args[0]) as Query<Any, P>,
                    evaluateValue(lookups, args[1]) as Query<Any, P>,
                )
            },
            "scq" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 3)
                queryBuilder.sumQuery(
                    evaluateValue(lookups, args[0]) as Query<Any, P>,
                    evaluateValue(lookups, args[1]) as Query<Any, P>,
                    evaluateValue(lookups, args[2]) as (Number) -> Any,
                )
            },
            "sw" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                val padded = padArguments(args, 4, DefaultArgs.defaultMapper)
                require(padded.size == 4)
                // Same shape as "mxw": event, row predicate, PropertyIdentifier, then a Number
                // mapper that defaults to "i_".
                queryBuilder.sumWhere(
                    eventName(lookups, padded[0]),
                    evaluateValue(lookups, padded[1]) as (PropertyObject<P>?) -> Boolean,
                    propertyPath(lookups, padded[2]),
                    evaluateValue(lookups, padded[3]) as (Number) -> Any,
                )
            },
            "e_" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                // The operand is passed as the raw Primitive. An integer here is therefore a
                // literal number, not an index into literalsLookup as in literal-based entries
                // such as "s_".
                predicates.comparePropertiesOfType(propertyPath(lookups, args[0]).value, args[1] as JsonExpression.Primitive)
            },
            "fm" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                queryBuilder.mapQuery(
                    evaluateValue(lookups, args[0]) as (Boolean) -> Any,
                    evaluateValue(lookups, args[1]) as Query<Any, P>,
                )
            },
            "n_" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.comparePropertyListType(propertyPath(lookups, args[0]).value, args[1] as JsonExpression.Primitive)
            },
            "g_" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                // The threshold goes through evaluateValue, so an integer 5 arrives as 5.0.
                predicates.greaterThanNumber(propertyPath(lookups, args[0]).value, evaluateValue(lookups, args[1]) as Number)
            },
            "ge_" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.greaterOrEqualNumber(propertyPath(lookups, args[0]).value, evaluateValue(lookups, args[1]) as Number)
            },
            "l_" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.lessThanNumber(propertyPath(lookups, args[0]).value, evaluateValue(lookups, args[1]) as Number)
            },
            "le_" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.lessOrEqualNumber(propertyPath(lookups, args[0]).value, evaluateValue(lookups, args[1]) as Number)
            },
            "s" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                predicates.startsWith(literal(lookups, args[0]))
            },
            "s_" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.pathStartsWith(propertyPath(lookups, args[0]).value, literal(lookups, args[1]))
            },
            "pe" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                // As with "e_", the operand stays an unevaluated Primitive and is never looked up.
                predicates.containsString(propertyPath(lookups, args[0]).value, args[1] as JsonExpression.Primitive)
            },
            "pn" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.notCompareProperties(propertyPath(lookups, args[0]).value, args[1] as JsonExpression.Primitive)
            },
            "pg" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.greaterThanNumberObject(propertyPath(lookups, args[0]).value, evaluateValue(lookups, args[1]) as Number)
            },
            "pge" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.greaterOrEqualNumberObject(propertyPath(lookups, args[0]).value, evaluateValue(lookups, args[1]) as Number)
            },
            "pl" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.lessThanNumberObject(propertyPath(lookups, args[0]).value, evaluateValue(lookups, args[1]) as Number)
            },
            "ple" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.lessOrEqualNumberObject(propertyPath(lookups, args[0]).value, evaluateValue(lookups, args[1]) as Number)
            },
            "ps" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.propertyStartsWith(propertyPath(lookups, args[0]).value, literal(lookups, args[1]))
            },
            "pc" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.comparePropertyType(propertyPath(lookups, args[0]).value, args[1] as JsonExpression.Primitive)
            },
            "pc_" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.propertyContains(propertyPath(lookups, args[0]).value, literal(lookups, args[1]))
            },
            "t" to { _: Lookups, _: String, args: List<JsonExpression> ->
                require(args.isEmpty())
                // Also reached through DefaultArgs.defaultPredicate whenever a padded predicate
                // slot was omitted.
                predicates.any<Any?>()
            },
            "i_" to { _: Lookups, _: String, args: List<JsonExpression> ->
                require(args.isEmpty())
                // Also reached through DefaultArgs.defaultMapper whenever a padded mapper slot was
                // omitted.
                predicates.identity<Any?>()
            },
            "g" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 1)
                // The Double cast accepts integer literals too, because evaluateValue converts a
                // LongValue such as 3 into 3.0.
                predicates.greaterThanDouble(evaluateValue(lookups, args[0]) as Double)
            },
            "ge" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 1)
                predicates.greaterOrEqualDouble(evaluateValue(lookups, args[0]) as Double)
            },
            "l" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 1)
                predicates.lessThanDouble(evaluateValue(lookups, args[0]) as Double)
            },
            "le" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 1)
                predicates.lessOrEqualDouble(evaluateValue(lookups, args[0]) as Double)
            },
            "nt" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 1)
                // The argument must itself evaluate to a predicate, such as a nested FunctionCall
                // or a FunctionRef.
                predicates.not(evaluateValue(lookups, args[0]) as (Any?) -> Boolean)
            },
            "e" to { _: Lookups, _: String, args: List<JsonExpression> ->
                predicates.comparePropertyObject(args[0] as JsonExpression.Primitive)
            },
            "n0" to { _: Lookups, _: String, args: List<JsonExpression> ->
                require(args.isEmpty())
                predicates.isFalse()
            },
            "n" to { _: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 1)
                predicates.comparePropertyPath(args[0] as JsonExpression.Primitive)
            },
            "o" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 1)
                // Expects an ArrayValue. evaluateValue maps each element, so every element should
                // be a call or reference that yields a predicate.
                predicates.anyOf(evaluateValue(lookups, args[0]) as List<(Any?) -> Boolean>)
            },
            "a" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 1)
                predicates.allOf(evaluateValue(lookups, args[0]) as List<(Any?) -> Boolean>)
            },
            "c" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 1)
                // Numbers reach equalsValue as Double (1 becomes 1.0); strings and booleans arrive
                // as written.
                predicates.equalsValue(evaluateValue(lookups, args[0]) as Any)
            },
            "c_" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.comparePropertyTypeAtPath(propertyPath(lookups, args[0]).value, args[1] as JsonExpression.Primitive)
            },
            "cx" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                predicates.contains(literal(lookups, args[0]))
            },
            "cl_" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.pathContains(propertyPath(lookups, args[0]).value, literal(lookups, args[1]))
            },
            "w" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                predicates.wildcardMatch(literal(lookups, args[0]))
            },
            "x" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                predicates.regexMatch(literal(lookups, args[0]))
            },
            "y" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.propertyWildcardMatch(propertyPath(lookups, args[0]).value, literal(lookups, args[1]))
            },
            "y_" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.pathWildcardMatch(propertyPath(lookups, args[0]).value, literal(lookups, args[1]))
            },
            "z" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.propertyRegexMatch(propertyPath(lookups, args[0]).value, literal(lookups, args[1]))
            },
            "z_" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.pathRegexMatch(propertyPath(lookups, args[0]).value, literal(lookups, args[1]))
            },
            "tb" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                // Both bounds pass through evaluateValue, so integers arrive as Double values; the
                // same holds for every "t…" entry below.
                predicates.longInRange(
                    evaluateValue(lookups, args[0]) as Number,
                    evaluateValue(lookups, args[1]) as Number,
                )
            },
            "te" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 1)
                predicates.longEquals(evaluateValue(lookups, args[0]) as Number)
            },
            "te_" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.longEqualsPath(propertyPath(lookups, args[0]).value, evaluateValue(lookups, args[1]) as Number)
            },
            "tg" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 1)
                predicates.longGreaterThan(evaluateValue(lookups, args[0]) as Number)
            },
            "tg_" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.longGreaterThanPath(propertyPath(lookups, args[0]).value, evaluateValue(lookups, args[1]) as Number)
            },
            "tge" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 1)
                predicates.longGreaterOrEqual(evaluateValue(lookups, args[0]) as Number)
            },
            "tge_" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.longGreaterOrEqualPath(propertyPath(lookups, args[0]).value, evaluateValue(lookups, args[1]) as Number)
            },
            "tl" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 1)
                predicates.longLessThan(evaluateValue(lookups, args[0]) as Number)
            },
            "tl_" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.longLessThanPath(propertyPath(lookups, args[0]).value, evaluateValue(lookups, args[1]) as Number)
            },
            "tle" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 1)
                predicates.longLessOrEqual(evaluateValue(lookups, args[0]) as Number)
            },
            "tle_" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.longLessOrEqualPath(propertyPath(lookups, args[0]).value, evaluateValue(lookups, args[1]) as Number)
            },
            "tn" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 1)
                predicates.longNotEqual(evaluateValue(lookups, args[0]) as Number)
            },
            "tn_" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 2)
                predicates.longNotEqualPath(propertyPath(lookups, args[0]).value, evaluateValue(lookups, args[1]) as Number)
            },
            "ref" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 1)
                // The argument is an index into the subexpression table. resolveSubexpression
                // parses that entry once and wraps the cached result with its index.
                predicates.fromFunction(resolveSubexpression(lookups, args[0]))
            },
            "dscq" to { lookups: Lookups, _: String, args: List<JsonExpression> ->
                require(args.size == 4)
                // Exactly four arguments with no defaults: event, row predicate, Number mapper and
                // a Number.
                queryBuilder.distinctCount(
                    eventName(lookups, args[0]),
                    evaluateValue(lookups, args[1]) as (PropertyObject<P>?) -> Boolean,
                    evaluateValue(lookups, args[2]) as (Number) -> Any,
                    evaluateValue(lookups, args[3]) as Number,
                )
            },
        )

    // Fills missing trailing arguments from the given defaults.
    private fun padArguments(
        list: List<JsonExpression>,
        size: Int,
        vararg defaults: JsonExpression
    ): List<JsonExpression> {
        return buildList {
            addAll(list)
            // Inside buildList, this.size is the count already copied from list, so take gets size
            // minus that count. With size 4, one default and three arguments, the default is
            // added. With two arguments, take(2) of a single default still adds one element,
            // leaving three. With five arguments, take(-1) throws IllegalArgumentException.
            addAll(defaults.take(size - this.size))
        }
    }

    // The "su" and "te" entries hold per-row metadata; every other key is a single character.
    private fun buildFuzzyTrie(
        items: List<kotlin.collections.Map<String, Int>>
    ): FuzzyTrie {
        // Each map becomes its list of key/value pairs in the map's iteration order, which fixes
        // the order of characters and integers in each row.
        val entries =
            items
                .map { it.toList() }
        val lists =
            entries
                .map {
                    // Metadata keys are dropped first because single() throws for any key that is
                    // not exactly one character: IllegalArgumentException for longer keys,
                    // NoSuchElementException for an empty one.
                    it
                        .filter { it.first != "su" && it.first != "te" }
                        .map { (key, value) -> key.single() to value }
                }

        // The inner unzip splits each row into its characters and integers; the outer unzip turns
        // the list of row pairs into one list of character rows and one of integer rows. A row
        // {a=1, b=2, su=3} gives chars [a, b] and ints [1, 2].
        val (strings, integers) =
            lists
                .map { it.unzip() }
                .unzip()
        val sums = IntArray(entries.size)
        val hasDbName = BooleanArray(entries.size)
        for (i in entries.indices) {
            // A row without "su" gets a sum of 0; the example row above gets 3.
            sums[i] = entries[i].firstOrNull { it.first == "su" }?.second ?: 0
            // Only the presence of "te" is recorded; its value is ignored.
            hasDbName[i] = entries[i].firstOrNull { it.first == "te" } != null
        }
        // All four arrays share the row position as index, so row i's characters, integers, sum
        // and flag line up.
        return FuzzyTrie(
            strings.map { it.toCharArray() }.toTypedArray(),
            integers.map { it.toIntArray() }.toTypedArray(),
            sums,
            hasDbName
        )
    }

    /**
     * Applies one command to many operands and merges the results with combine. args[0] names the
     * command as a FunctionRef, args[1] is the property path, and args[2] is an ArrayValue whose
     * elements are each passed as a one-element argument list. ["as", ref c, path, [1, 2]] builds
     * equalsValue(1.0) and equalsValue(2.0) and hands both, with the path, to
     * AllPredicatesReference.
     */
    private fun arrayPredicate(
        lookups: Lookups,
        args: List<JsonExpression>,
        combine: (Any, Any) -> Any
    ): (PropertyObject<P>?) -> Boolean {
        require(args.size == 3)
        // A first argument that is not a FunctionRef fails this cast with ClassCastException
        // rather than the IllegalArgumentException that parse catches.
        val name = (args[0] as JsonExpression.FunctionRef).name
        val predicates =
            (args[2] as JsonExpression.ArrayValue).elements
                .map { evaluateCommand(lookups, name, listOf(it)) }
        // combine receives the PropertyIdentifier itself rather than its value; the local
        // predicates list shadows the field of the same name.
        return combine(propertyPath(lookups, args[1]), predicates) as (PropertyObject<P>?) -> Boolean
    }

    private fun evaluateCommand(
        lookups: Lookups,
        name: String,
        args: List<JsonExpression>
    ): Any {
        // Every call and reference passes through here. An unknown name throws
        // IllegalArgumentException, so parse drops only the query that uses it.
        return commands[name]?.invoke(lookups, name, args)
            ?: throw IllegalArgumentException("Not implemented command \"$name\"")
    }

    private fun eventName(
        lookups: Lookups,
        expression: JsonExpression
    ): EventName {
        // An integer is an index into eventsLookup, and a string is the event name itself. An
        // out-of-range index throws IndexOutOfBoundsException, which parse does not catch.
        val name = when (expression) {
            is JsonExpression.Primitive.LongValue -> lookups.eventsLookup[expression.value.toInt()]
            is JsonExpression.Primitive.StringValue -> expression.value
            else -> throw IllegalArgumentException("Not a string or int: $expression")
        }
        return EventName(name)
    }

    private fun ahoCorasickMatcher(
        lookups: Lookups,
        expression: JsonExpression
    ): FuzzyTrie {
        if (expression !is JsonExpression.Primitive.LongValue) {
            throw IllegalArgumentException("Must be a reference (index), was: $expression")
        }
        // Only an index is accepted. The FuzzyTrie is built fresh from that ahoCorasickLookup
        // entry on every call, not taken from a cache.
        return buildFuzzyTrie(lookups.ahoCorasickLookup[expression.value.toInt()])
    }

    private fun literal(
        lookups: Lookups,
        expression: JsonExpression
    ): String? {
        // Integers index literalsLookup, strings are used as written, and NullValue yields null,
        // which callers pass on to Predicates.
        return when (expression) {
            is JsonExpression.Primitive.LongValue -> lookups.literalsLookup[expression.value.toInt()]
            is JsonExpression.Primitive.StringValue -> expression.value
            is JsonExpression.Primitive.NullValue -> null
            else -> throw IllegalArgumentException("Not a string or int: $expression")
        }
    }

    private fun propertyPath(
        lookups: Lookups,
        expression: JsonExpression
    ): PropertyIdentifier {
        if (expression is JsonExpression.Primitive.LongValue) {
            return PropertyIdentifier(lookups.propertiesLookup[expression.value.toInt()])
        }
        // An array qualifies only when every element is a string; an empty array passes all() and
        // yields an empty path. ["user", "age"] becomes a two-segment identifier, while 2 selects
        // entry 2 of propertiesLookup.
        if (expression is JsonExpression.ArrayValue && expression.elements.all { it is JsonExpression.Primitive.StringValue }) {
            return PropertyIdentifier(expression.elements.map { (it as JsonExpression.Primitive.StringValue).value })
        }
        throw IllegalArgumentException("Not a string or list of strings: $expression")
    }

    /**
     * Every LongValue becomes a Double (7 becomes 7.0), so commands cast numbers to Number or
     * Double, never Long. Arrays are evaluated element by element, and calls dispatch with their
     * arguments. A bare FunctionRef such as "t" dispatches with an empty argument list.
     */
    private fun evaluateValue(
        lookups: Lookups,
        expression: JsonExpression
    ): Any? {
        return when (expression) {
            is JsonExpression.Primitive.NullValue -> null
            is JsonExpression.Primitive.LongValue -> expression.value.toDouble()
            is JsonExpression.Primitive.DoubleValue -> expression.value
            is JsonExpression.Primitive.BooleanValue -> expression.value
            is JsonExpression.Primitive.StringValue -> expression.value
            is JsonExpression.ArrayValue -> expression.elements.map { evaluateValue(lookups, it) }
            is JsonExpression.FunctionCall -> evaluateCommand(lookups, expression.name, expression.arguments)
            is JsonExpression.FunctionRef -> evaluateCommand(lookups, expression.name, emptyList())
        }
    }

    // Parsed subexpressions are cached by their index.
    private fun resolveSubexpression(
        lookups: Lookups,
        expression: JsonExpression
    ): SubexpressionRef {
        val index = (expression as JsonExpression.Primitive.LongValue).value.toInt()
        // The cache belongs to the Lookups of one parse call. A subexpression referenced by
        // several queries is therefore evaluated once, and its result object is shared by all of
        // them.
        var value = lookups.subexpressionsLookup.parsed[index]
        if (value == null) {
            val unparsed = lookups.subexpressionsLookup.unparsed[index]
            // Only calls and references are accepted as subexpressions; plain values are rejected
            // with IllegalArgumentException.
            if (unparsed !is JsonExpression.FunctionRef && unparsed !is JsonExpression.FunctionCall) {
                throw IllegalArgumentException("Unexpected type in subexpression, got $unparsed")
            }
            // The result is stored only after evaluation succeeds. If evaluation throws, the cache
            // stays empty for this index and a later reference tries again.
            value = evaluateValue(lookups, unparsed)
                ?: throw IllegalArgumentException("Unexpected null when parsing subexpression")
            lookups.subexpressionsLookup.parsed[index] = value
        }
        // SubexpressionRef carries the index alongside the built value.
        return SubexpressionRef(value, index)
    }

    /**
     * Returns only the definitions that evaluated without an IllegalArgumentException, keyed as in
     * queries.
     */
    fun parse(definitions: QueryDefinitions):
            Map<String, QueryDefinition<P>> {
        // Missing trie and subexpression tables become empty lists, so any index into them throws
        // IndexOutOfBoundsException. The subexpression cache starts empty on every call.
        val lookups = Lookups(
            definitions.literalsLookup,
            definitions.eventsLookup,
            definitions.propertiesLookup,
            definitions.ahoCorasickLookup ?: listOf(),
            SubexpressionsLookup(definitions.subexpressionsLookup ?: listOf(), LinkedHashMap()),
        )
        return definitions.queries
            .entries
            .mapNotNull {
                val q =
                    try {
                        // Queries are evaluated in the iteration order of definitions.queries,
                        // which decides which query first parses a shared subexpression. Any
                        // exception other than IllegalArgumentException propagates out of parse.
                        evaluateValue(lookups, it.value)
                                as Query<Any, P>
                    } catch (e: IllegalArgumentException) {
                        null
                    }
                // toDefinition runs outside the try, so its exceptions are not caught; a null from
                // the catch drops the entry.
                q?.let { query -> it.key to queryBuilder.toDefinition(query) }
            }
            .toMap()
    }

    /**
     * Each default is a FunctionRef, so it is dispatched through the commands table on every
     * padded call rather than stored as a built value.
     */
    private object DefaultArgs {
        val defaultMapper = JsonExpression.FunctionRef("i_")
        val defaultPredicate = JsonExpression.FunctionRef("t")
    }

    /**
     * parsed is keyed by position in unparsed and filled lazily by resolveSubexpression; parse
     * always starts it as an empty LinkedHashMap.
     */
    data class SubexpressionsLookup (
        val unparsed: List<JsonExpression>,
        val parsed: MutableMap<Int, Any>
    )

    /**
     * Bundles the per-call tables that command arguments index into; parse builds it once and
     * passes it down every evaluation.
     */
    private data class Lookups (
        val literalsLookup: List<String>,
        val eventsLookup: List<String>,
        val propertiesLookup: List<List<String>>,
        val ahoCorasickLookup: List<List<kotlin.collections.Map<String, Int>>>,
        val subexpressionsLookup: SubexpressionsLookup
    )
}
