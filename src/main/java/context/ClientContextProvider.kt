package context

import com.welredor.android.event.api.model.ClientInfo

/** The page view that events are tracked in: its view id and the client data sent with them. */
interface ClientContextProvider {
    /**
     * May return null, whereas client always returns a value.
     */
    fun viewId(): String?

    fun client(): ClientInfo
}
