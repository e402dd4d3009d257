package app.state

import app.deviceid.QueryStateProvider
import app.deviceid.SchedulerProvider
import app.deviceid.StateSyncEngine
import io.reactivex.Completable

/** Sends the user's query states to the server and merges back what it keeps. */
interface Synchroniser {
    /**
     * The engine, state provider and scheduler come with each call rather than being held.
     */
    fun synchronise(stateSyncEngine: StateSyncEngine, queryStateProvider: QueryStateProvider, engineScheduler: SchedulerProvider): Completable
}

/** Sends a state migrated from the legacy storage once. */
interface LegacyStateSync {
    /**
     * Takes no arguments; the state comes from the legacy storage.
     */
    fun synchronise(): Completable
}
