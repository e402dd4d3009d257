package app.event

import com.welredor.android.EventProperties
import com.welredor.android.event.api.model.ClientInfo
import io.reactivex.Single

/** Fills the placeholders of an event's properties and adds the client data. */
interface EventEnricher {
    /**
     * Gives the filled properties and the client data together in one mutable map.
     */
    fun enrich(properties: EventProperties?, context: ClientInfo): Single<MutableMap<String, Any?>>
}
