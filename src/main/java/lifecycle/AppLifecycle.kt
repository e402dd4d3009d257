package lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.config.ConfigProvider
import io.reactivex.Completable
import java.io.Closeable

/** The app's lifecycle as the SDK follows it: activities started and stopped, and the SDK closed. */
interface AppLifecycle {
    fun onActivityStarted()

    fun onActivityStopped()

    /** Throws once the SDK is closed. */
    fun ensureOpen()
}

/**
 * Runs [onForeground] while the app is in the foreground (from the start, as the app is using the
 * SDK, until its last activity stops, and again when one starts) and closes what it returned on
 * going to the background.
 */
class AppLifecycleTracker(
    configProvider: ConfigProvider,
    private val onForeground: () -> Closeable,
) : AppLifecycle, Closeable {
    /**
     * Activities started and not yet stopped. Only the steps from 0 to 1 and from 1 to 0 change
     * the work.
     */
    private var started = 0
    private var foreground: Closeable? = null
    private var monitoring = false
    /**
     * Volatile because ensureOpen reads it without the lock.
     */
    @Volatile private var closed = false

    /** Follows the lifecycle until disposed or closed. */
    fun monitor(): Completable = Completable.create { emitter ->
        synchronized(this) {
            // The work starts on subscription, before any activity has started. The Completable
            // never completes; only disposal ends it.
            monitoring = true
            enterForeground()
        }
        // Disposal stops the work. Clearing monitoring keeps later activity starts from restarting
        // it.
        emitter.setCancellable {
            synchronized(this) {
                monitoring = false
                leaveForeground()
            }
        }
    }

    @Synchronized
    override fun onActivityStarted() {
        // Post-increment: only the first started activity enters the foreground, and only while
        // monitored.
        if (started++ == 0 && monitoring) enterForeground()
    }

    @Synchronized
    override fun onActivityStopped() {
        // A stop with none started is ignored, so the count never goes below 0.
        if (started > 0 && --started == 0) leaveForeground()
    }

    override fun ensureOpen() = check(!closed) { "Welredor is closed" }

    @Synchronized
    override fun close() {
        // Set before leaving, so no later start can reopen the work; close is final.
        closed = true
        leaveForeground()
    }

    private fun enterForeground() {
        // At most one Closeable is held at a time, and none once closed.
        if (foreground == null && !closed) foreground = onForeground()
    }

    private fun leaveForeground() {
        foreground?.close()
        foreground = null
    }
}

/** Tells [appLifecycle] of the application's activities while monitored. */
class ActivityLifecycleMonitor(private val application: Application, private val appLifecycle: AppLifecycle) {
    fun monitor(): Completable = Completable.create { emitter ->
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) = appLifecycle.onActivityStarted()
            override fun onActivityStopped(activity: Activity) = appLifecycle.onActivityStopped()
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        }
        application.registerActivityLifecycleCallbacks(callbacks)
        // Unregistering on disposal stops the application from keeping the callbacks and calling
        // into appLifecycle.
        emitter.setCancellable { application.unregisterActivityLifecycleCallbacks(callbacks) }
    }
}
