package sdk.core

import java.lang.ref.WeakReference
import sdk.core.SdkComponents as DependencyContainer

class DeferredSession(private val maxListeners: Int = 500) : SessionHolder {
    @Volatile
    private var sessionRef: WeakReference<DependencyContainer>? = null
    private val pendingListeners: MutableList<(DependencyContainer) -> Unit> = ArrayList()

    // Reads without the lock first, then re-reads under the lock before running the fallback.
    private fun <T> getOrElseLocked(getter: () -> T, fallback: () -> T): T =
        getter() ?: synchronized(pendingListeners) {
            getter() ?: fallback()
        }

    override fun current() = sessionRef?.get()

    fun publishSession(session: DependencyContainer?) {
        val toInvoke = synchronized(pendingListeners) {
            // Only a weak reference is kept, so a session dropped elsewhere reads back as null and
            // new listeners queue again.
            sessionRef = session?.let { WeakReference(it) }
            val list = pendingListeners.toList()
            pendingListeners.clear()
            list
        }
        // Listeners run outside the lock; publishing null clears the queue without invoking
        // anything.
        session?.let { active -> toInvoke.forEach { it(active) } }
    }

    override fun whenSessionReady(func: (DependencyContainer) -> Unit) {
        val session = getOrElseLocked(
            { sessionRef?.get() },
            {
                // Queue the listener until a session is published; extra listeners beyond the cap are dropped.
                if (pendingListeners.size < maxListeners) {
                    pendingListeners.add(func)
                }
                null
            }
        )
        // Runs immediately, on the caller's thread, when a live session already exists.
        session?.let { func(it) }
    }
}
