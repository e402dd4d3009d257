package com.welredor.android.engine.model

/** Query states as the engine stored them before the state sync. */
sealed class QueryState {
    /**
     * A stored boolean result, together with the checksum it was stored under.
     */
    data class EventSyncQueryState(val checksum: String, val result: Boolean) : QueryState()
}
