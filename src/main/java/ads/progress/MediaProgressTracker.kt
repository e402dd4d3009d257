/*
 * Merges the video's properties once, records the tracker and video ids in the user store, and
 * tracks the start event when constructed. Every event goes through the AdEventTracker with the
 * tracker id as source and EventType.Video.
 */
package ads.progress

import api.VideoTracker
import api.VideoTracker.PageProperties
import api.VideoTracker.VideoProperties
import app.config.ConfigProvider
import app.store.UserStore
import client.ClientInfoProvider
import com.welredor.android.EventProperties

/**
 * One video's events: [videoStartEvent] when it starts; when it stops, [videoEngagementEvent] with
 * the seconds it was watched and [videoCompletionEvent] with the share of the video that was. The
 * host hands the video's duration (Sdk.createVideoTracker's) in as [videoDurationMs].
 */
class MediaProgressTracker(
    private val trackerId: String,
    userStore: UserStore,
    private val clientInfoProvider: ClientInfoProvider,
    mediaContext: PageProperties?,
    mediaSource: VideoProperties?,
    private val tracker: AdEventTracker,
    configProvider: ConfigProvider,
    startTime: Long,
    properties: EventProperties,
    videoStartEvent: String,
    private val videoEngagementEvent: String,
    private val videoCompletionEvent: String,
    adStartEvent: String,
    adClickedEvent: String,
    adEngagementEvent: String,
    adCompletionEvent: String,
    videoDurationMs: Long,
    private val nowProvider: () -> Long,
) : VideoTracker {
    private val durationMs = videoDurationMs
    /**
     * startTime is subtracted from the current time, so watching counts from before construction.
     * With now at 10000 and startTime at 2000, startedAt is 8000.
     */
    private val startedAt = nowProvider() - startTime
    private var stopped = false
    /**
     * The video id, its address and the page title are added only when they are known.
     */
    private val properties = EventProperties.merge(
        properties,
        listOfNotNull(
            mediaSource?.let { "video_id" to it.videoId },
            mediaSource?.uri?.let { "video_url" to it.toString() },
            mediaContext?.title?.let { "title" to it },
        ).toMap(),
    )

    init {
        userStore.trackerId = trackerId
        userStore.videoId = mediaSource?.videoId
        track(videoStartEvent, this.properties)
    }

    @Synchronized
    override fun stop() {
        // Only the first stop tracks anything; later calls return at once, and the lock keeps two
        // threads from both passing this check.
        if (stopped) return
        stopped = true
        val watchedMs = nowProvider() - startedAt
        track(videoEngagementEvent, EventProperties.merge(properties, mapOf("engaged_time" to watchedMs / 1000.0)))
        // A zero or negative duration skips the completion event and so avoids dividing by zero.
        // Otherwise the share is capped at 1: 90 s watched of a 60 s video reports 1.0, and 30 s
        // reports 0.5.
        if (durationMs > 0) {
            track(videoCompletionEvent, EventProperties.merge(properties, mapOf("completion" to (watchedMs.toDouble() / durationMs).coerceAtMost(1.0))))
        }
    }

    private fun track(name: String, properties: EventProperties) =
        tracker.track(name, properties, clientInfoProvider.clientInfo(), trackerId, EventType.Video)
}
