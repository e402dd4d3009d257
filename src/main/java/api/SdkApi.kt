package api

import app.logging.Logger
import app.metrics2.ApiCallName
import com.welredor.android.EventProperties

/** What the SDK's ad-request helpers read of the SDK. */
interface SdkApi {
    fun logger(): Logger

    fun recordGamTargeting(cohortIdsAttached: List<String>)

    fun currentUserId(): String

    fun workspaceId(): String

    fun viewId(): String?

    fun sessionId(): String?

    fun getCurrentActivations(): Map<String, List<String>>

    /**
     * Runs func under [name] and returns whatever func returns.
     */
    fun <T> trackApiCall(name: ApiCallName, func: () -> T): T
}

/** Tracks the app's own events. */
fun interface EventTracker {
    fun track(eventName: String, properties: EventProperties?)
}

/** The workspace's triggers: the current value of a query, and each change. */
interface TriggersProvider {
    /**
     * Closing the returned handle ends the callbacks for queryId.
     */
    fun triggerAction(queryId: Int, callback: (Boolean) -> Unit): java.io.Closeable
}
