package sdk.core

import ads.progress.PageRecord
import ads.progress.PageTracker
import api.TriggersProvider
import app.config.ConfigProvider
import app.errors.MutableValue
import app.metrics2.MetricsTracker
import client.ClientInfoProvider
import context.ClientContextProvider
import com.welredor.android.Alias
import io.reactivex.Completable
import lifecycle.AppLifecycle
import java.io.Closeable
import java.util.Date
import sdk.core.SdkComponents as DependencyContainer

/** Where the SDK's components are once they exist: work for them waits until then. */
interface SessionHolder {
    /**
     * Calls made before the components exist are held back and run once they do.
     */
    fun whenSessionReady(func: (DependencyContainer) -> Unit)

    /** The components now, if there are any. */
    fun current(): DependencyContainer?
}

/** The app's lifecycle as the hosts see it: a call is refused once the SDK is closed. */
internal interface Lifecycle : PageStateHost {
    val appLifecycle: AppLifecycle

    /**
     * This check and ensureReady are the same: each only requires that the lifecycle is still
     * open.
     */
    fun ensureInitialized() = appLifecycle.ensureOpen()

    fun ensureReady() = appLifecycle.ensureOpen()

    /** Hands on the SDK metrics recorded so far. */
    fun flush() = runOnTracker { it.metricsTracker().flush() }
}

/** What a tracker host works with, and the one tracker of its kind that is active. */
internal interface TrackerHost<T> {
    val eventTrackerSupport: TrackingHost
    val configProvider: ConfigProvider
    val clientContextProvider: ClientContextProvider
    val clientInfoProvider: ClientInfoProvider

    fun onTrackerStarted(tracker: T)

    fun onTrackerStopped(tracker: T)

    /**
     * Registering a tracker only starts it, and unregistering only stops it.
     */
    fun register(tracker: T) = onTrackerStarted(tracker)

    fun unregister(tracker: T) = onTrackerStopped(tracker)
}

/** The page tracker host: what it works with, and the page tracker that is active. */
internal interface TrackerCore : TrackerHost<PageTracker> {
    fun createPageTracker(properties: com.welredor.android.EventProperties?, screenName: String?, url: android.net.Uri?, referrer: android.net.Uri?): PageTracker

    fun registerPage(record: PageRecord) = register(record)

    fun unregisterPage(tracker: PageTracker) = unregister(tracker)
}

/** The SDK's identity calls. */
internal interface IdentityCalls {
    fun setIdentity(identity: String, priority: Int?, expiry: Date?)

    fun setIdentities(aliases: List<Alias>)

    /**
     * The same call as setIdentities.
     */
    fun setIdentity(aliases: List<Alias>) = setIdentities(aliases)
}

/** Gives the app the results of the workspace's queries. */
internal interface TriggersSupport : Lifecycle, TrackApiHost {
    fun triggersProvider(): TriggersProvider = object : TriggersProvider {
        // The callback gets true or false for whether the query id, as a string, is among the
        // active keys. It fires only when that answer changes, starting with the first state, and
        // errors from the query states are dropped.
        override fun triggerAction(queryId: Int, callback: (Boolean) -> Unit): Closeable =
            app.metrics2.ApiCallName.TRIGGER_ACTION.trackApiCall {
                val subscription = io.reactivex.disposables.CompositeDisposable()
                // If the Closeable is closed before the components exist, the CompositeDisposable
                // disposes the later subscription as soon as it is added.
                runOnTracker { components ->
                    subscription.add(
                        components.queryStates().map { queryId.toString() in it.activeKeys }.distinctUntilChanged().subscribe(callback, {}),
                    )
                }
                // Closing is tracked as its own API call.
                Closeable { app.metrics2.ApiCallName.CLOSE_TRIGGER.trackApiCall { subscription.dispose() } }
            }
    }
}

/** What the SDK's running parts give it: their metrics, the user's state, and the work itself. */
internal interface SdkDependencies {
    fun metricsTracker(): MetricsTracker

    fun activations(): MutableValue<Map<String, List<String>>>

    fun cohorts(): MutableValue<List<String>>

    fun numericActivations(): MutableValue<Map<String, List<Int>>>

    fun numericCohorts(): MutableValue<List<Int>>

    /** Runs every part until disposed. */
    fun initialise(): Completable
}
