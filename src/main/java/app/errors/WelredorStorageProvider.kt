package app.errors

import app.reporting.ErrorReporter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

internal class WelredorStorageProvider(
    private val repository: StoreRepository,
    private val moshi: Moshi,
    private val errorReporter: ErrorReporter
) {
    fun <T> createStore(type: Type): StateRepository<T> = RepositoryStore(
        repository,
        type,
        moshi,
        errorReporter
    )

    /**
     * The string store skips Moshi, so values are read and written raw.
     */
    fun createStringStore(): StateRepository<String> =
        object : StateRepository<String> {
            override fun getValue(key: String): String? = repository.get(key)

            // get and getValue both read the same key directly.
            override fun get(key: String): String? = repository.get(key)

            override fun set(key: String, value: String?) {
                // Writing null is passed to the repository as is.
                repository[key] = value
            }
        }
}
