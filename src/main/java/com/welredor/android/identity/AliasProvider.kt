package com.welredor.android.identity

/**
 * A source of one of the user's aliases, under [tag] (such as the advertising id). A provider may
 * learn its value before the SDK registers a listener, so the last value set or cleared is handed
 * on when a listener registers.
 */
abstract class AliasProvider(val tag: String) {
    interface Listener {
        fun onIdentityProvided(tag: String, identity: String)

        fun onIdentityCleared(tag: String)

        fun onError(tag: String, throwable: Throwable)
    }

    private var listener: Listener? = null
    /**
     * The last set or clear, replayed to a listener that registers later. Errors are never kept.
     */
    private var last: ((Listener) -> Unit)? = null

    /** Hands this provider's alias to [listener]; null detaches the current one. */
    @Synchronized
    fun register(listener: Listener?) {
        this.listener = listener
        // Runs under the same lock as emit. A value is therefore either replayed here or delivered
        // by emit, never lost between the two.
        listener?.let { last?.invoke(it) }
    }

    protected fun setAlias(alias: String) = emit(true) { it.onIdentityProvided(tag, alias) }

    protected fun clearAlias() = emit(true) { it.onIdentityCleared(tag) }

    protected fun reportError(throwable: Throwable) = emit(false) { it.onError(tag, throwable) }

    @Synchronized
    private fun emit(keep: Boolean, call: (Listener) -> Unit) {
        // Errors go only to the current listener. A listener that registers later never sees them.
        if (keep) last = call
        listener?.let(call)
    }
}
