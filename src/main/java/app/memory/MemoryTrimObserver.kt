/*
 * Bridges Android component callbacks into Rx. Subscribing to trimMemoryEvents registers a
 * ComponentCallbacks2 on the application, which forwards each trim level to
 * applicationStateTracker. Cancelling the subscription unregisters it. The Completable never
 * completes or errors on its own.
 */
package app.memory

import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import io.reactivex.Completable
import io.reactivex.CompletableEmitter

internal class MemoryTrimObserver(
    private val application: Application,
    private val applicationStateTracker: ApplicationStateTracker,
) {

    /**
     * Configuration changes and low-memory calls are ignored; only trim levels are forwarded.
     */
    private val callbacks = object : ComponentCallbacks2 {
        override fun onConfigurationChanged(newConfig: Configuration) = Unit

        override fun onLowMemory() = Unit

        override fun onTrimMemory(level: Int) {
            applicationStateTracker.onTrimMemory(level)
        }
    }

    fun trimMemoryEvents(): Completable =
        Completable.create { registerCallbacks(it) }

    // The callbacks stay registered until the subscription is cancelled.
    private fun registerCallbacks(
        emitter: CompletableEmitter,
    ) {
        application.registerComponentCallbacks(callbacks)
        emitter.setCancellable { unregisterCallbacks() }
    }

    private fun unregisterCallbacks() {
        application.unregisterComponentCallbacks(callbacks)
    }
}
