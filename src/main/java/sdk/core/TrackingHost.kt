package sdk.core

import ads.progress.AdEventTracker
import ads.progress.ClientContext
import ads.progress.EventType
import com.welredor.android.EventProperties
import com.welredor.android.event.api.model.ClientInfo
import context.ClientContextProvider
import api.EventTracker
import app.metrics2.ApiCallName
import client.ClientInfoProvider

internal interface TrackingHost : PageStateHost, TrackApiHost, Lifecycle {
    val tracker: AdEventTracker

    /**
     * Every call goes through runOnTracker, so tracking happens only when that helper supplies a
     * container.
     */
    fun createTracker(): AdEventTracker = object : AdEventTracker {
        override fun track(
            eventName: String,
            properties: EventProperties?,
            clientInfo: ClientInfo,
            source: String?,
            eventType: EventType
        ) = runOnTracker {
            // Readiness is checked on each event before delegating to the container's own tracker.
            ensureReady()
            it.eventTracker.track(eventName, properties, clientInfo, source, eventType)
        }
    }

    fun createClientContext(clientContextProvider: ClientContextProvider): ClientContext =
        object : ClientContext {}
}

/** The tracker that the SDK's own parts send their events through. */
internal fun TrackingHost.eventSender(): AdEventTracker = tracker

/** The app's event tracker: its events carry the client of the page shown. */
internal fun TrackingHost.createEventTracker(clientInfoProvider: ClientInfoProvider) = EventTracker { eventName, properties ->
    // The client is read once the calls before this one have reached the client context.
    ApiCallName.TRACK_EVENT.trackApiCall { runOnTracker { tracker.track(eventName, properties, clientInfoProvider.clientInfo(), null, EventType.Custom) } }
}
