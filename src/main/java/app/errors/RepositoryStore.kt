package app.errors

import app.reporting.ErrorReporter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

/**
 * Keeps values of [type] as Moshi JSON in [storage]. A stored text that no longer reads is
 * reported and reads as null; storing null removes the key.
 */
internal class RepositoryStore<T>(
    private val storage: StringStore,
    private val type: Type,
    private val moshi: Moshi,
    private val errorReporter: ErrorReporter
) : StateRepository<T> {
    /**
     * Lazy, so the adapter is built on first use rather than when the store is made.
     */
    private val adapter: JsonAdapter<T> by lazy { moshi.adapter(type) }

    override fun get(key: String): T? = getRaw(key)?.let {
        try {
            adapter.fromJson(it)
        } catch (e: Exception) {
            errorReporter.report("Cannot read stored value of $key", e)
            null
        }
    }

    override fun getRaw(key: String): String? = storage.getString(key)

    override fun set(key: String, value: T?) {
        storage.putString(key, value?.let(adapter::toJson))
    }
}
