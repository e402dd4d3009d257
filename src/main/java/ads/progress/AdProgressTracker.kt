/*
 * Turns an ad's playback position into a fraction of its duration and hands it to a
 * ProgressReporter. The injected factory builds that reporter once, from the tracker's ids, client
 * info, time source, merged event properties and position provider. Completing the ad passes the
 * current position and reportProgress to the timer subscription and keeps the subscription it
 * returns. It then closes the reporter, all under a lock on adId. The secondary constructor
 * measures position as time since creation and tracks its start event at once.
 */
package ads.progress

import client.ClientInfoProvider
import com.welredor.android.AdTracker
import com.welredor.android.EventProperties
import com.welredor.android.event.api.model.ClientInfo
import io.reactivex.Single
import mapping.toEventProperties

class AdProgressTracker(
    adDurationMs: Long,
    private val adId: AdId,
    clientInfoProvider: ClientInfoProvider,
    private val adProperties: AdTracker.AdProperties?,
    timeSource: TimeSource,
    baseEventProperties: EventProperties?,
    sourceId: String,
    private val videoId: String,
    private val playerId: String,
    pageId: String,
    private val positionProvider: () -> Long,
    progressReporterFactory: (
        Single<Boolean>,
        String,
        String,
        String,
        ClientInfo,
        TimeSource,
        Single<Long>,
        AdId,
        EventProperties,
        () -> Long,
    ) -> ProgressReporter = defaultProgressReporterFactory(),
) : AdTracker {

    /**
     * The form the SDK's ad host builds: the ad's duration comes in as [adDurationMs]
     * (Sdk.createAdTracker's duration), its position is the time since it was created, and its
     * progress is tracked as [engagementEvent] through [tracker] after [startEvent].
     */
    constructor(
        adDurationMs: Long,
        trackerId: String,
        clientInfoProvider: ClientInfoProvider,
        adProperties: AdTracker.AdProperties?,
        tracker: AdEventTracker,
        properties: EventProperties,
        startEvent: String,
        clickedEvent: String,
        engagementEvent: String,
        completionEvent: String,
        nowProvider: () -> Long,
        createdAt: Long = nowProvider(),
    ) : this(
        adDurationMs, AdId(trackerId), clientInfoProvider, adProperties, TimeSource(nowProvider), properties, trackerId, "", "", "",
        { nowProvider() - createdAt }, trackingProgressReporterFactory(tracker, engagementEvent),
    ) {
        // Runs after the primary constructor's initializers, so eventProperties is already set
        // when the start event is tracked.
        tracker.track(startEvent, eventProperties, clientInfoProvider.clientInfo(), trackerId, EventType.Ad)
    }

    private var timerSubscription: TimerSubscription = TimerSubscription.Inactive.Empty(0L, 0L)
    private val eventProperties: EventProperties =
        EventProperties.merge(adProperties?.let { toEventProperties(it) }, baseEventProperties)
    private val progressReporter: ProgressReporter

    /**
     * Negative durations become 0, which makes reportProgress skip every report.
     */
    private var adDurationMs: Long = adDurationMs.coerceAtLeast(0)

    init {
        progressReporter = progressReporterFactory(
            Single.just(true),
            sourceId,
            playerId,
            pageId,
            clientInfoProvider.clientInfo(),
            timeSource,
            Single.just(0),
            adId,
            EventProperties.merge(adProperties?.let { toEventProperties(it) }, baseEventProperties),
            positionProvider,
        )
    }

    override fun complete() {
        synchronized(adId) {
            // The subscription returned by update replaces the old one, and close comes after it,
            // so any progress this update reports reaches a reporter that is still open.
            timerSubscription = timerSubscription.update(positionProvider(), ::reportProgress)
            progressReporter.close()
        }
    }

    private fun reportProgress(durationMs: Long) {
        // Guards the division below against a zero duration.
        if (adDurationMs == 0L) return

        // Clamps to the ad's length before dividing: with adDurationMs 30000, 15000 gives 0.5 and
        // 45000 gives 1.0.
        val progress = durationMs.coerceIn(0L..adDurationMs).toFloat() / adDurationMs

        // ignore invalid progress
        if (progress > 1.0f || progress < 0.0f) return

        progressReporter.onProgress(progress)
    }
}
