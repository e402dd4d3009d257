/*
 * Debug record of an event sent to the server, together with the server's response. create copies
 * the event's fields and reads viewId from the event's visitId.
 */
package debug

import java.util.Date
import model.EventEntity

data class EventPublished(
    val name: String,
    val time: Date,
    val viewId: String?,
    val properties: Map<String, Any?>,
    val serverResponse: ServerResponse
) : DebugAction {

    companion object {

        fun create(event: EventEntity, serverResponse: ServerResponse) = EventPublished(
            name = event.name,
            time = event.time,
            viewId = event.viewId,
            properties = event.properties,
            serverResponse = serverResponse
        )
    }
}

/**
 * File-private, so it does not clash with the identical extension in EventTracked.kt.
 */
private val EventEntity.viewId get() = visitId
