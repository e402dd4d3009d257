package app.runtime

/**
 * Reads the host's raw values of type [P]; each read gives null when the value is not of that kind.
 */
interface ValueConverter<P> {
    /**
     * A value of another kind gives null, so a null result does not mean the value itself is null.
     */
    fun asDouble(value: P): Double?

    fun asLong(value: P): Long?

    fun asString(value: P): String?

    fun asBoolean(value: P): Boolean?

    fun asPropertyObject(value: P): PropertyObject<P>?

    /** The length of a list, or null when [value] is not a list. */
    fun size(value: P): Int?

    fun get(value: P, index: Int): P?

    fun getValue(value: P, path: List<String>): Any?
}
