package app.cache

/** A single value that can be replaced and may be absent. */
interface ValueHolder<T> {
    /**
     * Gives null while no value is held.
     */
    fun get(): T?

    fun set(value: T)
}
