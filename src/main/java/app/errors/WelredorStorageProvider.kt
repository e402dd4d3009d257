/*
 * Builds key-value stores over one shared StringStore. Typed stores serialize through Moshi via
 * RepositoryStore, while the string store reads and writes raw strings.
 */
package app.errors

import app.reporting.ErrorReporter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

class WelredorStorageProvider(
    private val storage: StringStore,
    private val moshi: Moshi,
    private val errorReporter: ErrorReporter
) {
    /**
     * Each call makes a new RepositoryStore over the same storage.
     */
    fun <T> createStore(type: Type): StateRepository<T> = RepositoryStore(
        storage,
        type,
        moshi,
        errorReporter
    )

    fun createStringStore(): StateRepository<String> =
        object : StateRepository<String> {
            override fun getRaw(key: String): String? = storage.getString(key)

            // get and getRaw both read the same key directly.
            override fun get(key: String): String? = storage.getString(key)

            // A null value is passed straight to putString.
            override fun set(key: String, value: String?) {
                storage.putString(key, value)
            }
        }
}
