/*
 * Forwards the EventTracker setters to the eventTracker delegate. setReferrer, setTitle and setUrl
 * each run inside trackApiCall under their own ApiCallName, so the call is metered around the
 * delegation.
 */
package sdk.core

import android.net.Uri
import app.events.EventTracker
import app.metrics2.ApiCallName

internal interface EventTrackerHost : TrackApiHost, EventTracker {
    val eventTracker: UrlEventTrackerHost

    val clientContext: UrlEventTrackerHost

    override fun setReferrer(uri: Uri?) =
        ApiCallName.SET_REFERRER.trackApiCall {
            with(eventTracker) {
                setReferrer(uri)
            }
        }

    override fun setTitle(title: String?) =
        ApiCallName.SET_TITLE.trackApiCall {
            with(eventTracker) {
                setTitle(title)
            }
        }

    override fun setUrl(uri: Uri?) =
        ApiCallName.SET_URL.trackApiCall {
            with(eventTracker) {
                setUrl(uri)
            }
        }

    /**
     * setScreenName forwards directly without trackApiCall, so no api-call metric is recorded for
     * it.
     */
    override fun setScreenName(screenName: String?) {
        with(eventTracker) {
            setScreenName(screenName)
        }
    }
}
