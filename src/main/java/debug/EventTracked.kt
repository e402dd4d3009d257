/*
 * Debug record of a tracked event with no server response. create copies name, time and
 * properties, and takes visitId as viewId.
 */
package debug

import java.util.Date
import model.EventEntity

data class EventTracked(
    val name: String,
    val time: Date,
    val viewId: String?,
    val properties: Map<String, Any?>
) : DebugAction {

    companion object {

        fun create(event: EventEntity) = EventTracked(
            name = event.name,
            time = event.time,
            viewId = event.viewId,
            properties = event.properties
        )
    }
}

private val EventEntity.viewId get() = visitId
