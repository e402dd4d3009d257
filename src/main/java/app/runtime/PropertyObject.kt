package app.runtime

/**
 * An object whose properties are read by path: [getValue] gives the value at the path, [get] the
 * values at the path with lists on the way gathered, as [QueryContext.lookup] and lookupAll do.
 */
interface PropertyObject<P> {
    /**
     * Unlike get, lists along the path are not gathered here.
     */
    fun getValue(path: List<String>): Any?

    fun get(path: List<String>): Any?
}
