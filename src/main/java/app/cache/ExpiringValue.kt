/*
 * Keeps one value that get returns only while the injected clock shows less than timeout, in unit,
 * since the last set; otherwise, and before any set, get returns null.
 */
package app.cache

import java.util.concurrent.TimeUnit

class ExpiringValue<T : Any>(private val timeout: Long, private val unit: TimeUnit, private val getCurrentTimeMillis: () -> Long) : ValueHolder<T> {
    private var entry = (null as T?) to 0L

    private fun freshValue(entry: Pair<T?, Long>): T? {
        val (value, entryTime) = entry
        val now = getCurrentTimeMillis.invoke()
        // The comparison is strict: with 5 SECONDS and a set at 1000 ms, the value still reads at
        // 5999 and is gone at 6000.
        return if (now - entryTime < unit.toMillis(timeout))
            value
        else
            null
    }

    override fun get(): T? {
        return freshValue(entry)
    }

    override fun set(value: T) {
        entry = value to getCurrentTimeMillis.invoke()
    }
}
