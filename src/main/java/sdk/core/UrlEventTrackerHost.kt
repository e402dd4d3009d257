/*
 * Routes page-context calls to the session's clientContextRecorder. The setters are deferred
 * through runOnTracker, while viewId and client read the current components directly and fall back
 * when none are present.
 */
package sdk.core

import android.net.Uri
import app.events.EventTracker
import context.ClientContextProvider
import com.welredor.android.event.api.model.ClientInfo

internal interface UrlEventTrackerHost : Lifecycle, PageStateHost, EventTracker, ClientContextProvider {
    override fun viewId() = componentsSource.current()?.clientContextRecorder?.viewId()

    /**
     * With no current components, client returns ClientInfo(null) rather than null, whereas viewId
     * returns null.
     */
    override fun client() = componentsSource.current()?.clientContextRecorder?.client() ?: ClientInfo(null)

    override fun setUrl(uri: Uri?) =
        runOnTracker {
            ensureInitialized()
            it.clientContextRecorder.setUrl(uri)
        }

    override fun setReferrer(uri: Uri?) =
        runOnTracker {
            ensureInitialized()
            it.clientContextRecorder.setReferrer(uri)
        }

    override fun setTitle(title: String?) =
        runOnTracker {
            ensureInitialized()
            it.clientContextRecorder.setTitle(title)
        }

    /**
     * Unlike the other setters, setScreenName does not call ensureInitialized before recording.
     */
    override fun setScreenName(screenName: String?) =
        runOnTracker {
            it.clientContextRecorder.setScreenName(screenName)
        }
}
