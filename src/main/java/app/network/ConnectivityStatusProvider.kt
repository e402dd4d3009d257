package app.network

import io.reactivex.Observable

/**
 * Losing the connection arrives as an emitted NOT_CONNECTED, not as an error.
 */
interface ConnectivityStatusProvider {
    /** The current connection type, then each change. */
    fun observe(): Observable<ConnectionType>

    enum class ConnectionType {
        NOT_CONNECTED,
        WIFI,
        MOBILE,
    }
}
