/*
 * Binds one fixed name to a StateRepository, so every read, raw read and store uses that entry.
 */
package app.errors

class PersistedValue<T>(
    private val name: String,
    private val repository: StateRepository<T>
) : MutableValue<T> {

    override fun getRaw(): String? = repository.getRaw(name)

    override fun store(value: T?) {
        repository[name] = value
    }

    override fun get(): T? {
        return repository[name]
    }
}
