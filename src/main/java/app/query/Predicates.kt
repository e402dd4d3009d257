/*
 * Builds reusable predicate lambdas and list aggregations over an opaque value type P, reading
 * every field, list element and scalar through the ValueConverter passed in. Most factories
 * resolve a path of string keys on the input, through PropertyObject when the input already is one
 * and through the converter otherwise. They then coerce the found value to a string, double, long
 * or boolean before comparing. List-valued paths are walked by index using the converter's size
 * and get, and a null size marks a value that is not a list. Combinators such as not, anyOf and
 * allOf compose the returned predicates, and the aggregations filter list elements with a
 * predicate before folding a numeric property.
 */
package app.query

import app.runtime.PropertyObject
import app.runtime.ValueConverter
import interpreter.JsonExpression

/**
 * Factory for predicates and aggregations over values of type [P].
 * Values are read through [accessor].
 */
class Predicates<P> (private val accessor: ValueConverter<P>) {

    /**
     * Numbers are widened directly without the converter, so a Kotlin Int or Long literal compares
     * as a double. Any other non-null value is cast to P and handed to the converter, and null
     * stays null.
     */
    private fun toDouble(value: Any?): Double? = when (value) {
        is Number -> value.toDouble()
        else -> if (value != null) accessor.asDouble(value as P) else null
    }
    /**
     * Null input yields null, so callers comparing with == treat a missing value as unequal to any
     * non-null string.
     */
    private fun toStringValue(value: Any?): String? = if (value != null) accessor.asString(value as P) else null
    private fun toBoolean(value: Any?): Boolean? = if (value != null) accessor.asBoolean(value as P) else null
    private fun toLong(value: Any?): Long? = if (value != null) accessor.asLong(value as P) else null
    /**
     * An input that already is a PropertyObject is reused as is; anything else goes through the
     * converter, which may return null for values without properties.
     */
    @Suppress("UNCHECKED_CAST")
    private fun toPropertyObject(value: Any): PropertyObject<P>? =
        if (value is PropertyObject<*>) value as PropertyObject<P> else accessor.asPropertyObject(value as P)

    /**
     * Turns a list-like value into the PropertyObjects of its elements that pass predicate.
     * Returns null when the converter reports no size, meaning the value is not a list.
     */
    private fun filterPropertyObjects(
        value: Any,
        predicate: (PropertyObject<P>?) -> Boolean
    ): List<PropertyObject<P>>? {
        val size = accessor.size(value as P) ?: return null
        // Capacity is the full size, an upper bound since elements may be skipped.
        val result = ArrayList<PropertyObject<P>>(size)
        for (i in 0 until size) {
            // Null elements and elements with no property-object form are dropped before the
            // predicate sees them, so predicate is only called with non-null objects.
            val element = accessor.get(value, i) ?: continue
            val propertyObject = toPropertyObject(element) ?: continue
            if (predicate(propertyObject)) result.add(propertyObject)
        }
        return result
    }

    /**
     * Fixed path read by getTimeMillis for the long predicates that take no path.
     */
    private val timePath: List<String> = listOf("time")

    /**
     * Only an explicit false passes; true and null both fail, so a missing flag does not count as
     * false.
     */
    private val isFalsePredicate: (Boolean?) -> Boolean = { bool ->
        when (bool) {
            false -> true
            else -> false
        }
    }


    /** Casts the function held by [source] to a predicate. */
    @Suppress("UNCHECKED_CAST")
    fun fromFunction(source: PredicateSource): (P?) -> Boolean =
        source.get() as (P?) -> Boolean


    /**
     * Both bounds are inclusive, so a value equal to lower or upper matches; with lower greater than
     * upper nothing matches. A missing time value never matches.
     */
    fun longInRange(lower: Number, upper: Number): (P?) -> Boolean = { obj: P? ->
        getTimeMillis(obj)?.let { between(lower.toLong(), upper.toLong())(it) } ?: false
    }

    /**
     * A missing time gives null, which never equals the number, so it fails.
     */
    fun longEquals(value: Number): (P?) -> Boolean = { obj: P? ->
        (getTimeMillis(obj) == value.toLong())
    }

    /**
     * The argument is truncated toward zero by toLong, so 5.9 matches a stored 5. A missing path
     * value never matches.
     */
    fun longEqualsPath(pathElements: List<String>, value: Number): (P?) -> Boolean = { obj: P? ->
        (getLongAtPath(pathElements, obj) == value.toLong())
    }

    /**
     * Missing time never matches; the argument is truncated first, so 10.7 behaves as 10.
     */
    fun longGreaterThan(value: Number): (P?) -> Boolean = { obj: P? ->
        getTimeMillis(obj)?.let { it > value.toLong() } ?: false
    }

    fun longGreaterOrEqual(value: Number): (P?) -> Boolean = { obj: P? ->
        getTimeMillis(obj)?.let { it >= value.toLong() } ?: false
    }

    /**
     * A missing path value is treated as zero: with value 5 the elvis yields 5 > 0, true, and with
     * value 0 or below it yields false.
     */
    fun longLessThanPath(pathElements: List<String>, value: Number): (P?) -> Boolean = { obj: P? ->
        getLongAtPath(pathElements, obj)?.let { actual ->
            actual < value.toLong()
        } ?: (value.toLong() > 0L)
    }

    /**
     * Missing is treated as zero here too: with value 0 the elvis yields true, with -1 false.
     */
    fun longLessOrEqualPath(pathElements: List<String>, value: Number): (P?) -> Boolean = { obj: P? ->
        getLongAtPath(pathElements, obj)?.let { actual ->
            actual <= value.toLong()
        } ?: (value.toLong() >= 0L)
    }

    /**
     * Missing time fails, unlike the path-based ordering variants, which treat missing as zero.
     */
    fun longLessThan(value: Number): (P?) -> Boolean = { obj: P? ->
        getTimeMillis(obj)?.let { it < value.toLong() } ?: false
    }

    fun longLessOrEqual(value: Number): (P?) -> Boolean = { obj: P? ->
        getTimeMillis(obj)?.let { it <= value.toLong() } ?: false
    }

    /**
     * Missing is treated as zero, so it matches only when value is negative, e.g. -3 yields true.
     */
    fun longGreaterThanPath(pathElements: List<String>, value: Number): (P?) -> Boolean = { obj: P? ->
        getLongAtPath(pathElements, obj)?.let { actual ->
            actual > value.toLong()
        } ?: (value.toLong() < 0L)
    }

    /**
     * Missing is treated as zero, so it matches when value is zero or negative.
     */
    fun longGreaterOrEqualPath(pathElements: List<String>, value: Number): (P?) -> Boolean = { obj: P? ->
        getLongAtPath(pathElements, obj)?.let { actual ->
            actual >= value.toLong()
        } ?: (value.toLong() <= 0L)
    }

    /**
     * Missing time fails even though no value is there to equal the argument.
     */
    fun longNotEqual(value: Number): (P?) -> Boolean = { obj: P? ->
        getTimeMillis(obj)?.let { it != value.toLong() } ?: false
    }

    /**
     * Missing path value fails, unlike the ordering path variants, which treat missing as zero.
     */
    fun longNotEqualPath(pathElements: List<String>, value: Number): (P?) -> Boolean = { obj: P? ->
        getLongAtPath(pathElements, obj)?.let { actual ->
            actual != value.toLong()
        } ?: false
    }



    /** Fuzzy-match a single value against a trie. Value-type-agnostic. */
    fun fuzzyMatchesTrie(trie: FuzzyTrie, value: String): Boolean {
        // The arrays are indexed by state number, starting from state 0. labels[s] holds the
        // characters with an edge out of s, and transitions[s][i] is the target of the edge for
        // labels[s][i].
        val labels = trie.labels
        val transitions = trie.transitions
        val failureLinks = trie.failureLinks
        val accepting = trie.accepting
        // An empty trie has no states, so every value matches.
        if (labels.isEmpty()) return true

        // Only the text is lowercased, so matching ignores case only if the labels are stored in
        // lowercase.
        val text = value.lowercase()
        var state = 0

        for (c in text) {
            var idx = labels[state].indexOf(c)
            // On a miss, fall back along failure links until some state has an edge for c; the
            // loop stops once it reaches state 0.
            while (state > 0 && idx == -1) {
                state = failureLinks[state]
                idx = labels[state].indexOf(c)
            }
            // A character with no edge even from state 0 leaves the state at 0 and is skipped.
            if (idx != -1) {
                state = transitions[state][idx]
                // Acceptance is checked only right after taking an edge, so state 0 itself never
                // accepts. The first accepting state reached ends the scan with true.
                if (accepting[state]) return true
            }
        }
        // Whole text consumed without reaching an accepting state.
        return false
    }

    /**
     * The value's runtime type picks the comparison once, when the predicate is built. A String
     * compares string forms, and any Number compares as doubles, so 3 matches a stored 3.0. A
     * Boolean compares boolean forms, and any other type throws IllegalArgumentException at build
     * time.
     */
    fun <T> equalsValue(value: T): (P?) -> Boolean {
        val matcher: (Any?) -> Boolean = when (value) {
            is String -> { elem: Any? -> toStringValue(elem) == value }
            is Number -> { elem: Any? -> toDouble(elem) == value.toDouble() }
            is Boolean -> { elem: Any? -> toBoolean(elem) == value }
            else -> throw IllegalArgumentException("invalid property type " + value)
        }
        // The input is treated as a list and matches if any element matches; a null input or a
        // non-list never matches.
        return { arrayValue: P? ->
            if (arrayValue != null) anyMatch(arrayValue, matcher) else false
        }
    }


    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    private fun anyMatch(value: Any, predicate: (Any?) -> Boolean): Boolean {
        // A null size marks a non-list value, which never matches.
        val size = accessor.size(value as P) ?: run {
            return false
        }
        // An empty list is probed once with null. A predicate that accepts null, such as a
        // NullValue literal comparison, therefore matches an empty list, while equality with a
        // string does not.
        if (size == 0) return predicate(null)
        for (i in 0 until size) {
            // Elements are passed as returned, including null; the loop stops at the first match.
            if (predicate(accessor.get(value, i))) return true
        }
        return false
    }

    /**
     * A null input or missing time field yields null.
     */
    private fun getTimeMillis(obj: Any?): Long? {
        val timeElement = if (obj != null) resolvePath(obj, timePath) else null
        return toLong(timeElement)
    }

    private fun getLongAtPath(pathElements: List<String>, obj: Any?): Long? {
        val elem = if (obj != null) resolvePath(obj, pathElements) else null
        return toLong(elem)
    }

    /**
     * A null input or missing path value fails without calling predicate, so predicate always
     * receives a non-null value.
     */
    private fun matchAtPath(pathElements: List<String>, predicate: (Any) -> Boolean): (P?) -> Boolean = { obj: P? ->
        val elem = if (obj != null) resolvePath(obj, pathElements) else null
        if (elem != null) predicate(elem) else false
    }

    /**
     * A PropertyObject input is resolved through its own getValue; anything else is cast to P and
     * resolved through the converter.
     */
    @Suppress("UNCHECKED_CAST")
    private fun resolvePath(obj: Any, pathElements: List<String>): Any? {
        return if (obj is PropertyObject<*>) {
            (obj as PropertyObject<P>).getValue(pathElements)
        } else {
            accessor.getValue(obj as P, pathElements)
        }
    }

    /**
     * Fails when the input is null, the path is missing or the value has no numeric form; the
     * argument always sits on the right. Example: greaterThanNumber(path, 3) on a stored 3.5
     * computes 3.5 > 3.0, which is true.
     */
    private fun compareNumeric(
        pathElements: List<String>,
        value: Number,
        comparator: (Double, Double) -> Boolean
    ): (P?) -> Boolean = { obj: P? ->
        val elem = if (obj != null) resolvePath(obj, pathElements) else null
        if (elem != null) {
            val left = toDouble(elem)
            val right = value.toDouble()
            if (left != null) comparator(left, right) else false
        } else false
    }

    /**
     * Same as compareNumeric, but reads from a PropertyObject via get instead of resolvePath; a
     * null object fails.
     */
    private fun compareNumericOnObject(
        pathElements: List<String>,
        value: Number,
        comparator: (Double, Double) -> Boolean
    ): (PropertyObject<P>?) -> Boolean = { propertyObject: PropertyObject<P>? ->
        if (propertyObject != null) {
            val elem = propertyObject.get(pathElements)
            if (elem != null) {
                val left = toDouble(elem)
                val right = value.toDouble()
                if (left != null) comparator(left, right) else false
            } else false
        } else false
    }

    /**
     * Inclusive on both ends, so between(1, 3) accepts 1 and 3.
     */
    private fun <A : Comparable<A>> between(lower: A, upper: A): (A) -> Boolean = { value ->
        value >= lower && value <= upper
    }

    fun <T> identity(): (T) -> T = { value: T -> value }

    /**
     * Matches when any element of the input list has exactly this string form. A non-list fails,
     * and so does an empty list, because the null probe has no string form.
     */
    fun anyEqualsString(value: String): (P?) -> Boolean = { arrayValue: P? ->
        if (arrayValue != null) anyMatch(arrayValue) { elem: Any? -> toStringValue(elem) == value } else false
    }

    /**
     * A missing path fails here, whereas notEqualsStringPath counts a missing value as not equal.
     */
    fun notEqualsString(pathElements: List<String>, value: String): (P?) -> Boolean =
        matchAtPath(pathElements) { elem: Any -> toStringValue(elem) != value }

    /**
     * A null object or missing property gives null text, which differs from any non-null value, so
     * it matches.
     */
    fun notEqualsStringPath(pathElements: List<String>, value: String): (PropertyObject<P>?) -> Boolean =
        { propertyValue: PropertyObject<P>? ->
            val text = toStringValue(propertyValue?.get(pathElements))
            text != value
        }

    /**
     * A null input matches only when value is non-null. A non-null input with no string form
     * always matches, even when value is null.
     */
    fun notEqualsStringNullable(value: String?): (P?) -> Boolean = { obj: P? ->
        when {
            obj == null -> value != null
            else -> {
                val elem = toStringValue(obj)
                // Example: value "a" against a stored "b" gives true, and against a stored "a"
                // gives false.
                if (elem == null) true else elem != value
            }
        }
    }

    /**
     * Resolves the path to a list and matches when any element's string form equals value. An
     * empty list fails because the null probe has no string form.
     */
    fun anyEqualsPath(pathElements: List<String>, value: String): (P?) -> Boolean = { arrayValue: P? ->
        val elem = if (arrayValue != null) resolvePath(arrayValue, pathElements) else null
        if (elem != null) anyMatch(elem) { item -> toStringValue(item) == value } else false
    }

    /**
     * A missing path fails; otherwise this is exact, case-sensitive string equality.
     */
    fun equalsStringAtPath(pathElements: List<String>, value: String): (P?) -> Boolean =
        matchAtPath(pathElements) { elem: Any -> toStringValue(elem) == value }

    fun comparePropertyTypeAtPath(pathElements: List<String>, property: JsonExpression.Primitive): (P?) -> Boolean {
        // Rejecting NullValue at build time means the empty-list null probe in anyMatch can never
        // match here.
        if (property is JsonExpression.Primitive.NullValue) {
            throw IllegalArgumentException("invalid property type when comparing properties [" + property + "]")
        }
        return { obj: P? ->
            val elem = if (obj != null) resolvePath(obj, pathElements) else null
            // The path value is treated as a list and matches when any element equals the literal.
            if (elem != null) anyMatch(elem) { item -> compareValueToLiteral(item, property) } else false
        }
    }

    /**
     * The four numeric path comparisons all go through compareNumeric and fail on missing or
     * non-numeric values.
     */
    fun greaterThanNumber(pathElements: List<String>, value: Number): (P?) -> Boolean =
        compareNumeric(pathElements, value) { left, right -> left > right }

    fun greaterOrEqualNumber(pathElements: List<String>, value: Number): (P?) -> Boolean =
        compareNumeric(pathElements, value) { left, right -> left >= right }

    fun lessThanNumber(pathElements: List<String>, value: Number): (P?) -> Boolean =
        compareNumeric(pathElements, value) { left, right -> left < right }

    fun lessOrEqualNumber(pathElements: List<String>, value: Number): (P?) -> Boolean =
        compareNumeric(pathElements, value) { left, right -> left <= right }

    /**
     * PropertyObject counterparts of the four comparisons, delegating to compareNumericOnObject.
     */
    fun greaterOrEqualNumberObject(pathElements: List<String>, value: Number): (PropertyObject<P>?) -> Boolean =
        compareNumericOnObject(pathElements, value) { left, right -> left >= right }

    fun greaterThanNumberObject(pathElements: List<String>, value: Number): (PropertyObject<P>?) -> Boolean =
        compareNumericOnObject(pathElements, value) { left, right -> left > right }

    fun lessOrEqualNumberObject(pathElements: List<String>, value: Number): (PropertyObject<P>?) -> Boolean =
        compareNumericOnObject(pathElements, value) { left, right -> left <= right }

    fun lessThanNumberObject(pathElements: List<String>, value: Number): (PropertyObject<P>?) -> Boolean =
        compareNumericOnObject(pathElements, value) { left, right -> left < right }


    /**
     * Compares the input itself, not a path value; a null or non-numeric input fails.
     */
    fun greaterThanDouble(value: Double): (P?) -> Boolean = { obj ->
        val number = toDouble(obj); number != null && number > value
    }

    fun greaterOrEqualDouble(value: Double): (P?) -> Boolean = { obj ->
        val number = toDouble(obj); number != null && number >= value
    }

    fun lessThanDouble(value: Double): (P?) -> Boolean = { obj ->
        val number = toDouble(obj); number != null && number < value
    }

    fun lessOrEqualDouble(value: Double): (P?) -> Boolean = { obj ->
        val number = toDouble(obj); number != null && number <= value
    }

    /**
     * Inverts the literal comparison on the input itself, so with a NullValue literal it matches
     * every non-null input.
     */
    fun comparePropertyPath(compareTo: JsonExpression.Primitive): (P?) -> Boolean = { obj ->
        !compareValueToLiteral(obj, compareTo)
    }

    fun equalsString(value: String): (P?) -> Boolean = { obj ->
        val elem = if (obj != null) toStringValue(obj) else null
        when {
            // A null input yields null text, which never equals the non-null value. A non-null
            // input without a string form is rejected, so the result is plain string equality.
            obj != null && elem == null -> false
            else -> elem == value
        }
    }

    /**
     * Exact, case-sensitive string equality with the property at the path, with no trie involved;
     * a null object or missing property fails.
     */
    fun fuzzyMatchObject(pathElements: List<String>, value: String): (PropertyObject<P>?) -> Boolean =
        { propertyValue: PropertyObject<P>? -> toStringValue(propertyValue?.get(pathElements)) == value }

    /**
     * The property value is cast to P and must satisfy every predicate. An empty predicate list
     * accepts any present value, and a missing property fails.
     */
    fun allMatchObject(pathElements: List<String>, predicates: List<(P?) -> Boolean>): (PropertyObject<P>?) -> Boolean =
        { propertyObject: PropertyObject<P>? ->
            val element = propertyObject?.get(pathElements)
            if (element != null) {
                predicates.all { p -> p(element as P) }
            } else false
        }

    /**
     * The property value must satisfy at least one predicate, so an empty predicate list always
     * fails.
     */
    fun anyMatchObject(pathElements: List<String>, predicates: List<(P?) -> Boolean>): (PropertyObject<P>?) -> Boolean =
        { propertyObject: PropertyObject<P>? ->
            val element = propertyObject?.get(pathElements)
            if (element != null) {
                predicates.any { p -> p(element as P) }
            } else false
        }

    /**
     * Unlike comparePropertyTypeAtPath, the path value is compared whole, not element by element.
     * A missing path reaches the comparison as null, so a NullValue literal matches it.
     */
    fun comparePropertiesOfType(pathElements: List<String>, property: JsonExpression.Primitive): (P?) -> Boolean =
        { obj: P? -> compareValueToLiteral(if (obj != null) resolvePath(obj, pathElements) else null, property) }

    fun equalsIgnoreCaseAtPath(pathElements: List<String>, value: String?): (P?) -> Boolean =
        matchAtPath(pathElements, equalsIgnoreCaseValue(value))

    /**
     * With a null value the matcher fails on every call; otherwise it ignores case, and inputs
     * with no string form fail.
     */
    private fun equalsIgnoreCaseValue(value: String?): (Any) -> Boolean = { obj ->
        if (value != null) toStringValue(obj)?.let { it.equals(value, ignoreCase = true) } ?: false else false
    }

    /**
     * Compares the input itself; a null input, a missing string form or a null value all fail.
     */
    fun equalsIgnoreCase(value: String?): (P?) -> Boolean = { obj: P? ->
        if (value != null) toStringValue(obj)?.let { it.equals(value, ignoreCase = true) } ?: false else false
    }

    fun equalsIgnoreCaseObject(pathElements: List<String>, value: String?): (PropertyObject<P>?) -> Boolean =
        { propertyValue: PropertyObject<P>? ->
            if (value != null) {
                // A null object or missing property gives null text, which fails.
                toStringValue(propertyValue?.get(pathElements))?.let { it.equals(value, ignoreCase = true) } ?: false
            } else false
        }

    /**
     * Compares the input itself with the literal; a null input matches only a NullValue literal.
     */
    fun comparePropertyObject(compareTo: JsonExpression.Primitive): (P?) -> Boolean = { obj ->
        compareValueToLiteral(obj, compareTo)
    }

    /**
     * Treats the property as a list and fails when it is missing. An empty list is probed with
     * null, so a NullValue literal matches it.
     */
    fun comparePropertyType(pathElements: List<String>, property: JsonExpression.Primitive): (PropertyObject<P>?) -> Boolean =
        { propertyValue: PropertyObject<P>? ->
            val element = propertyValue?.get(pathElements)
            if (element != null) {
                anyMatch(element) { item -> compareValueToLiteral(item, property) }
            } else false
        }

    /**
     * Negation of comparePropertiesOfType, so a missing path matches every literal except
     * NullValue.
     */
    fun comparePropertyListType(pathElements: List<String>, property: JsonExpression.Primitive): (P?) -> Boolean =
        not(comparePropertiesOfType(pathElements, property))

    /**
     * Equality, not substring search: the whole property is compared with the literal through
     * compareValueToLiteral, and a null object fails.
     */
    fun containsString(pathElements: List<String>, property: JsonExpression.Primitive): (PropertyObject<P>?) -> Boolean =
        { propertyValue: PropertyObject<P>? ->
            if (propertyValue != null) compareValueToLiteral(propertyValue.get(pathElements), property) else false
        }

    /**
     * Exact equality against any element of the property list; a null object, missing property or
     * non-list fails.
     */
    fun fuzzyMatch(pathElements: List<String>, value: String): (PropertyObject<P>?) -> Boolean = { propertyValue: PropertyObject<P>? ->
        val list = propertyValue?.get(pathElements)
        if (list != null) {
            anyMatch(list) { item -> toStringValue(item) == value }
        } else false
    }

    /**
     * A missing value, or one without a string form, fails. An empty trie accepts any present
     * string.
     */
    fun containsFuzzy(pathElements: List<String>, trie: FuzzyTrie): (P?) -> Boolean = { obj: P? ->
        val elem = if (obj != null) resolvePath(obj, pathElements) else null
        val str = if (elem != null) toStringValue(elem) else null
        if (str != null) fuzzyMatchesTrie(trie, str) else false
    }

    /**
     * PropertyObject counterpart of containsFuzzy, reading the property with get.
     */
    fun fuzzyPathMatches(pathElements: List<String>, trie: FuzzyTrie): (PropertyObject<P>?) -> Boolean =
        { propertyObject: PropertyObject<P>? ->
            val element = propertyObject?.get(pathElements)
            val str = if (element != null) toStringValue(element) else null
            if (str != null) fuzzyMatchesTrie(trie, str) else false
        }

    /**
     * Every call returns the same shared lambda.
     */
    fun isFalse(): (Boolean?) -> Boolean = isFalsePredicate

    /**
     * Negation of containsString, so a null object, which fails containsString, matches here.
     */
    fun notCompareProperties(pathElements: List<String>, compareTo: JsonExpression.Primitive): (PropertyObject<P>?) -> Boolean =
        not(containsString(pathElements, compareTo))

    fun <T> not(predicate: (T) -> Boolean): (T) -> Boolean = { value: T -> !predicate(value) }

    /**
     * Accepts every input, including null.
     */
    fun <T> any(): (T) -> Boolean = { _: T -> true }

    /**
     * anyOf stops at the first true and yields false for an empty list. allOf stops at the first
     * false and yields true for an empty list.
     */
    fun <T> anyOf(predicates: List<(T) -> Boolean>): (T) -> Boolean = boolLoop(predicates, true)
    fun <T> allOf(predicates: List<(T) -> Boolean>): (T) -> Boolean = boolLoop(predicates, false)

    // Returns [expected] as soon as one predicate yields it, otherwise its negation.
    private fun <T> boolLoop(predicates: List<(T) -> Boolean>, expected: Boolean): (T) -> Boolean {
        // Example with expected true and results false, then true: the second predicate returns
        // true, and later predicates are not called.
        fun run(value: T): Boolean {
            for (predicate in predicates) {
                if (predicate(value) == expected) return expected
            }
            return !expected
        }
        // The local function keeps a reference to predicates, so later changes to a mutable list
        // passed in are seen by the returned predicate.
        return ::run
    }

    /**
     * Resolves a list at the path and matches when some non-null element passes both
     * dependentPredicate and predicate. An empty list or a non-list fails.
     */
    fun andOf(
        pathElements: List<String>,
        predicate: (P?) -> Boolean,
        dependentPredicate: (P?) -> Boolean
    ): (P?) -> Boolean = { obj: P? ->
        val elem = if (obj != null) resolvePath(obj, pathElements) else null
        if (elem != null) hasMatch(elem, predicate, dependentPredicate, true) else false
    }

    /**
     * Matches unless some non-null element admitted by dependentPredicate fails predicate, so an
     * empty list matches. A missing path or a non-list fails.
     */
    fun allMatch(
        pathElements: List<String>,
        predicate: (P?) -> Boolean,
        dependentPredicate: (P?) -> Boolean
    ): (P?) -> Boolean = { obj: P? ->
        val elem = if (obj != null) resolvePath(obj, pathElements) else null
        if (elem != null) hasMatch(elem, predicate, dependentPredicate, false) else false
    }

    /**
     * match picks the quantifier: true returns true at the first element where predicate holds,
     * false returns false at the first where it does not. If the loop ends, the opposite is
     * returned.
     */
    private fun hasMatch(
        list: Any,
        predicate: (P?) -> Boolean,
        dependentPredicate: (P?) -> Boolean,
        match: Boolean
    ): Boolean {
        val size = accessor.size(list as P) ?: return false
        for (i in 0 until size) {
            val element = accessor.get(list, i)
            // dependentPredicate runs first and short-circuits, so predicate is only called on
            // elements it admits.
            if (element != null && dependentPredicate(element) && predicate(element) == match) return match
        }
        return !match
    }

    /**
     * Counts the elements of the list at the path that pass predicate and hands the count to
     * mapper. A missing path or a non-list counts as 0, and null elements are never counted.
     */
    fun <U> mapSize(
        pathElements: List<String>,
        mapper: (Int) -> U,
        predicate: (P?) -> Boolean
    ): (PropertyObject<P>) -> U = { propertyObject: PropertyObject<P> ->
        val element = propertyObject.getValue(pathElements)
        val filtered = if (element != null) filterElements(element, predicate) else null
        filtered?.let { mapper(it.size) } ?: mapper(0)
    }

    /**
     * Returns null for a non-list, which mapSize maps to a count of 0, the same as an empty
     * result.
     */
    private fun filterElements(value: Any, predicate: (P?) -> Boolean): List<Any>? {
        val size = accessor.size(value as P) ?: run {
            return null
        }
        val filtered = ArrayList<Any>(size)
        for (i in 0 until size) {
            val element = accessor.get(value, i) ?: continue
            if (predicate(element)) filtered.add(element)
        }
        return filtered
    }

    /**
     * A kept element whose property is missing or non-numeric adds 0 but still counts, so 2,
     * missing and 4 average (2+0+4)/3 = 2.0. No kept elements, or a non-list, gives mapper(0.0).
     */
    fun <U> averageAtPath(
        listToSearch: List<String>,
        property: List<String>,
        mapper: (Double) -> U,
        predicate: (PropertyObject<P>?) -> Boolean
    ): (PropertyObject<P>) -> U = { propertyObject: PropertyObject<P> ->
        val listValue = propertyObject.getValue(listToSearch)
        val filtered = if (listValue != null) filterPropertyObjects(listValue, predicate) else null
        if (filtered != null && filtered.isNotEmpty()) {
            val total = filtered.fold(0.0) { acc, item ->
                acc + ((item.getValue(property)?.let { elem -> toDouble(elem) }) ?: 0.0)
            }
            // filtered is non-empty here, so the division never divides by zero.
            mapper(total / filtered.size)
        } else {
            mapper(0.0)
        }
    }

    /**
     * With no kept objects the result stays negative infinity.
     */
    fun <V> maxAtPath(
        listToSearch: List<String>,
        property: List<String>,
        mapper: (Double) -> V,
        predicate: (PropertyObject<P>?) -> Boolean
    ): (PropertyObject<P>) -> V = aggregateAtPath(listToSearch, property, mapper, predicate, {
            acc, num -> maxOf(acc, num)
    }, Double.NEGATIVE_INFINITY)

    /**
     * With no kept objects the result stays positive infinity.
     */
    fun <V> minAtPath(
        listToSearch: List<String>,
        property: List<String>,
        mapper: (Double) -> V,
        predicate: (PropertyObject<P>?) -> Boolean
    ): (PropertyObject<P>) -> V = aggregateAtPath(listToSearch, property, mapper, predicate, {
            acc, num -> minOf(acc, num)
    }, Double.POSITIVE_INFINITY)

    /**
     * Starts from 1.0, so an empty selection yields 1.0.
     */
    fun <V> productAtPath(
        listToSearch: List<String>,
        property: List<String>,
        mapper: (Double) -> V,
        predicate: (PropertyObject<P>?) -> Boolean
    ): (PropertyObject<P>) -> V = aggregateAtPath(listToSearch, property, mapper, predicate, {
            acc, num -> acc * num
    }, 1.0)

    /**
     * Starts from 0.0, so an empty selection yields 0.0.
     */
    fun <V> sumAtPath(
        listToSearch: List<String>,
        property: List<String>,
        mapper: (Double) -> V,
        predicate: (PropertyObject<P>?) -> Boolean
    ): (PropertyObject<P>) -> V = aggregateAtPath(listToSearch, property, mapper, predicate, {
            acc, num -> acc + num
    }, 0.0)

    /**
     * Filters the list at listToSearch with predicate, reads property from each kept object as a
     * double and folds it into an accumulator that starts at initial. A missing or non-numeric
     * property is combined as initial, which leaves the result unchanged for each caller: adding
     * 0.0, multiplying by 1.0, or max or min with an infinity.
     */
    private fun <V> aggregateAtPath(
        listToSearch: List<String>,
        property: List<String>,
        mapper: (Double) -> V,
        predicate: (PropertyObject<P>?) -> Boolean,
        combine: (Double, Double) -> Double,
        initial: Double
    ): (PropertyObject<P>) -> V = { propertyObject: PropertyObject<P> ->
        val listValue = propertyObject.getValue(listToSearch)
        if (listValue != null) {
            val filtered = filterPropertyObjects(listValue, predicate)
            if (filtered != null) {
                var result: Double = initial
                for (item in filtered) {
                    val number = item.getValue(property)?.let { elem -> toDouble(elem) }
                    // Example for sumAtPath over 3, missing and 5: 0+3=3, 3+0=3, 3+5=8.
                    result = combine(result, number ?: initial)
                }
                // If mapper returns null, it is called again with initial and that result is used.
                mapper(result) ?: mapper(initial)
            } else {
                // A non-list at listToSearch yields mapper(initial), the same as an empty
                // selection.
                mapper(initial)
            }
        } else {
            mapper(initial)
        }
    }

    /**
     * Numeric literals compare as doubles, so LongValue 5 matches a stored 5.0. NullValue matches
     * only a null value, and any other Primitive kind throws IllegalArgumentException when
     * evaluated.
     */
    private fun compareValueToLiteral(value: Any?, property: JsonExpression.Primitive): Boolean = when (property) {
        is JsonExpression.Primitive.StringValue -> toStringValue(value) == property.value
        is JsonExpression.Primitive.DoubleValue -> toDouble(value) == property.value
        is JsonExpression.Primitive.LongValue -> toDouble(value) == property.value.toDouble()
        is JsonExpression.Primitive.BooleanValue -> toBoolean(value) == property.value
        is JsonExpression.Primitive.NullValue -> value == null
        else -> throw IllegalArgumentException("invalid property type when comparing properties [" + property + "]")
    }

    // String matchers: value, value at a path, property of an object. A value with no string form
    // or a null pattern never matches; a wildcard ('*' any run, '?' one character) must match the
    // whole value, a regular expression any part of it.
    fun startsWith(prefix: String?): (P?) -> Boolean = matching(prefix, ::prefixTest)
    /**
     * A missing path value fails in matchAtPath before the matcher runs; the prefix test is
     * case-sensitive, so "ab" accepts "abc" but not "Abc".
     */
    fun pathStartsWith(pathElements: List<String>, prefix: String?): (P?) -> Boolean = matchAtPath(pathElements, matching(prefix, ::prefixTest))
    fun propertyStartsWith(pathElements: List<String>, prefix: String?): (PropertyObject<P>?) -> Boolean = onProperty(pathElements, matching(prefix, ::prefixTest))

    fun contains(part: String?): (P?) -> Boolean = matching(part, ::containsTest)
    fun pathContains(pathElements: List<String>, part: String?): (P?) -> Boolean = matchAtPath(pathElements, matching(part, ::containsTest))
    fun propertyContains(pathElements: List<String>, part: String?): (PropertyObject<P>?) -> Boolean = onProperty(pathElements, matching(part, ::containsTest))

    fun wildcardMatch(pattern: String?): (P?) -> Boolean = matching(pattern, ::wildcardTest)
    fun pathWildcardMatch(pathElements: List<String>, pattern: String?): (P?) -> Boolean = matchAtPath(pathElements, matching(pattern, ::wildcardTest))
    fun propertyWildcardMatch(pathElements: List<String>, pattern: String?): (PropertyObject<P>?) -> Boolean = onProperty(pathElements, matching(pattern, ::wildcardTest))

    fun regexMatch(pattern: String?): (P?) -> Boolean = matching(pattern, ::regexTest)
    fun pathRegexMatch(pathElements: List<String>, pattern: String?): (P?) -> Boolean = matchAtPath(pathElements, matching(pattern, ::regexTest))
    fun propertyRegexMatch(pathElements: List<String>, pattern: String?): (PropertyObject<P>?) -> Boolean = onProperty(pathElements, matching(pattern, ::regexTest))

    /**
     * A null pattern gives a matcher that always fails. The returned matcher fails on null inputs
     * and on inputs with no string form.
     */
    private fun matching(pattern: String?, test: (String) -> (String) -> Boolean): (Any?) -> Boolean {
        // The pattern is read once, so a bad regular expression fails when the predicate is built.
        val matches = pattern?.let(test) ?: return { false }
        return { obj -> obj != null && toStringValue(obj)?.let(matches) == true }
    }

    /**
     * A null object or missing property reaches matcher as null, which fails.
     */
    private fun onProperty(pathElements: List<String>, matcher: (Any?) -> Boolean): (PropertyObject<P>?) -> Boolean =
        { propertyValue: PropertyObject<P>? -> matcher(propertyValue?.get(pathElements)) }

    private fun prefixTest(prefix: String): (String) -> Boolean = { it.startsWith(prefix) }
    private fun containsTest(part: String): (String) -> Boolean = { it.contains(part) }
    /**
     * Each character is escaped except '*' and '?', which become .* and . respectively. Since
     * matches needs the whole string, "a?c" matches "abc" but not "abbc" or "xabc".
     */
    private fun wildcardTest(pattern: String): (String) -> Boolean =
        Regex(pattern.map { c -> if (c == '*') ".*" else if (c == '?') "." else Regex.escape(c.toString()) }.joinToString(""))::matches
    /**
     * containsMatchIn finds the pattern anywhere in the text, so "b+" matches "abbc"; anchors in
     * the pattern narrow that.
     */
    private fun regexTest(pattern: String): (String) -> Boolean = Regex(pattern)::containsMatchIn
}
