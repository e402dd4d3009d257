package overlay

import debug.AdRequest
import debug.CohortUpdate
import debug.DebugAction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import java.util.Date

/** What the debug overlay shows: the SDK's debug actions. */
typealias OverlayEvent = DebugAction

/** Records, for the debug overlay, the cohorts the user is in and the targeting sent with ads. */
interface OverlayEventRecorder {
    suspend fun recordCohorts(cohorts: List<String>)

    suspend fun recordTargeting(provider: String, cohortIdsAttached: List<String>)
}

/** The recorded events, oldest first. */
interface OverlayEventSource {
    fun events(): Flow<List<OverlayEvent>>
}

/** Keeps what is recorded when the overlay is in use ([enabled]). */
class OverlayEventRecorderImpl(private val enabled: Boolean, private val currentTimeFunc: () -> Long) : OverlayEventRecorder, OverlayEventSource {
    /**
     * Lists are replaced, never changed in place, so an emitted list stays as it was.
     */
    private val recorded = MutableStateFlow(emptyList<OverlayEvent>())

    override suspend fun recordCohorts(cohorts: List<String>) = add(CohortUpdate(cohorts, Date(currentTimeFunc())))

    override suspend fun recordTargeting(provider: String, cohortIdsAttached: List<String>) =
        add(AdRequest(provider, cohortIdsAttached, Date(currentTimeFunc())))

    /**
     * A StateFlow: each collector gets the whole current list at once, then every later list.
     */
    override fun events(): Flow<List<OverlayEvent>> = recorded

    private fun add(event: OverlayEvent) {
        // Read, append and write happen under one lock; without it two concurrent adds could lose
        // an event.
        synchronized(recorded) { recorded.value = recorded.value + event }
    }
}

/** Records nothing. */
class NoOpOverlayEventRecorder : OverlayEventRecorder, OverlayEventSource {
    override suspend fun recordCohorts(cohorts: List<String>) = Unit

    override suspend fun recordTargeting(provider: String, cohortIdsAttached: List<String>) = Unit

    /**
     * Completes at once without emitting, so a collector never sees even an empty list.
     */
    override fun events(): Flow<List<OverlayEvent>> = emptyFlow()
}

/** Hands the recorded events on from [source]. */
class OverlayEventBroadcaster(private val source: OverlayEventSource) {
    fun events() = source.events()
}
