package ads.progress

import com.welredor.android.EventProperties
import com.welredor.android.event.api.model.ClientInfo
import io.reactivex.Single

/** The lock of one ad's progress: its id. */
data class AdId(val id: String)

/** Where a tracker reads the time from. */
fun interface TimeSource {
    fun now(): Long
}

/** Reports a tracker's progress (0 to 1) and is closed when the tracker ends. */
interface ProgressReporter {
    fun onProgress(progress: Float)

    fun close()
}

/**
 * The ad's watch timer: inactive with the position it started from and the time watched so far;
 * an update at a position adds what was watched since and reports the total.
 */
sealed class TimerSubscription {
    abstract val start: Long
    abstract val elapsed: Long

    fun update(position: Long, report: (Long) -> Unit): TimerSubscription {
        // Only forward movement adds: start 5000, elapsed 2000 and position 8000 report 5000; a
        // position before start adds 0.
        val total = elapsed + (position - start).coerceAtLeast(0)
        report(total)
        // A new timer is returned and nothing is changed in place, so the caller has to keep the
        // result.
        return Inactive.Empty(position, total)
    }

    sealed class Inactive : TimerSubscription() {
        data class Empty(override val start: Long, override val elapsed: Long) : Inactive()
    }
}

/** A reporter that tracks [progressEvent] once with the progress, through [tracker]. */
internal fun trackingProgressReporterFactory(tracker: AdEventTracker, progressEvent: String) =
    { active: Single<Boolean>, sourceId: String, _: String, _: String, clientInfo: ClientInfo, _: TimeSource, _: Single<Long>, _: AdId, properties: EventProperties, _: () -> Long ->
        object : ProgressReporter {
            override fun onProgress(progress: Float) {
                // Blocks until active gives a value on every progress call; false drops that
                // progress.
                if (active.blockingGet()) {
                    tracker.track(progressEvent, EventProperties.merge(properties, mapOf("completion" to progress)), clientInfo, sourceId, EventType.Ad)
                }
            }

            override fun close() = Unit
        }
    }

/** Without a tracker to report to, progress goes nowhere. */
fun defaultProgressReporterFactory(): (Single<Boolean>, String, String, String, ClientInfo, TimeSource, Single<Long>, AdId, EventProperties, () -> Long) -> ProgressReporter =
    { _, _, _, _, _, _, _, _, _, _ ->
        object : ProgressReporter {
            override fun onProgress(progress: Float) = Unit

            override fun close() = Unit
        }
    }
