package ads.progress

import com.welredor.android.EventProperties
import com.welredor.android.event.api.model.ClientInfo

/** What kind of tracker an event comes from. */
enum class EventType { Page, Video, Ad, Custom }

/** Tracks one event with its properties and client, from [source] (a tracker's id). */
interface AdEventTracker {
    /**
     * Source may be null; the trackers shown pass their own page or tracker id.
     */
    fun track(eventName: String, properties: EventProperties?, clientInfo: ClientInfo, source: String?, eventType: EventType)
}

/** The client context that a tracker's events carry. */
interface ClientContext
