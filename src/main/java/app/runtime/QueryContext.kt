package app.runtime

/**
 * One event as the query engine sees it: its name, and its values of the host's type [P] read by
 * property path.
 */
interface QueryContext<P> {
    /**
     * The event's values are read only through lookup and lookupAll.
     */
    val name: String

    /** The value at [path]; a null path gives the whole event. */
    fun lookup(path: List<String>?): P?

    /** The value at [path], with the values of every list on the way gathered into one list. */
    fun lookupAll(path: List<String>?): P?
}
