/*
 * Builds trackers for video ads. createAdTracker adds a local_time value to the caller's event
 * properties, writes a new progress id and the media source fields into the shared user store, and
 * returns a private tracker that wraps an AdProgressTracker. That tracker writes a debug entry and
 * flushes the host when it is built. complete flushes again, completes the progress tracker and
 * calls host.unregister.
 */
package sdk.core

import com.welredor.android.AdTracker
import com.welredor.android.EventProperties
import ads.progress.AdProgressTracker
import api.VideoTracker.VideoProperties as MediaSource
import ads.progress.toProgressId
import app.ads.toMap
import app.logging.Logger
import app.metrics2.ApiCallName.COMPLETION_AD_TRACKER
import app.metrics2.ApiCallName.TRACK_AD_VIEW_MEDIA_TRACKER
import client.ClientInfoProvider
import app.store.UserStore
import java.io.Closeable
import java.util.UUID
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime

internal interface AdTrackingHost : PageStateHost, TrackApiHost, Lifecycle, TrackerHost<AdTracker>,
    Closeable {

    val logger: Logger
    val mediaClientInfoProvider: ClientInfoProvider
    val userStore: UserStore
    val mediaTrackingHost: TrackingHost

    fun createAdTracker(
        duration: Long,
        adProperties: AdTracker.AdProperties?,
        mediaSource: MediaSource?,
        properties: EventProperties?,
    ): AdTracker =
        TRACK_AD_VIEW_MEDIA_TRACKER.trackApiCall {
            // A null properties gives a builder holding only local_time, so the progress tracker
            // always receives a non-null set. The caller's original properties, without
            // local_time, are passed on separately and used only for the debug log.
            val eventProperties =
                (properties?.toBuilder() ?: EventProperties.Builder())
                    .with(
                        "local_time",
                        ZonedDateTime.now(ZoneId.systemDefault()).format(EventProperties.localTimeFormatter()),
                    )
                    .build()

            // A random UUID string is turned into a progress id, and this one id is shared by the
            // store, the progress tracker and the log lines.
            val trackerId = UUID.randomUUID().toString().toProgressId()

            // These writes replace whatever an earlier tracker stored. With a null mediaSource,
            // all three media fields are set to null rather than left unchanged.
            userStore.trackerId = trackerId
            userStore.mediaUri = mediaSource?.uri
            userStore.thumbnail = mediaSource?.thumbnail
            userStore.videoId = mediaSource?.videoId

            AdTrackerImpl(
                trackerId,
                duration,
                this,
                adProperties,
                eventProperties,
                properties,
            )
        }

    private class AdTrackerImpl(
        private val trackerId: String,
        duration: Long,
        private val host: AdTrackingHost,
        adProperties: AdTracker.AdProperties?,
        properties: EventProperties,
        private val extraProperties: EventProperties?,
    ) : AdTracker {
        /**
         * Receives the properties that carry local_time and the four ad event names, and reads
         * time through nowProvider as wall-clock milliseconds.
         */
        private val adEvent =
            AdProgressTracker(
                adDurationMs = duration,
                trackerId = trackerId,
                clientInfoProvider = host.mediaClientInfoProvider,
                adProperties = adProperties,
                tracker = host.mediaTrackingHost.tracker,
                properties = properties,
                startEvent = "VideoAdView",
                clickedEvent = "VideoAdClicked",
                engagementEvent = "VideoAdEngagement",
                completionEvent = "VideoAdCompletion",
                nowProvider = { System.currentTimeMillis() },
            )

        init {
            // Runs once, at construction. The logged properties merge the ad properties, as a map,
            // with the caller's unstamped properties.
            logEvent(
                trackerId = trackerId,
                eventName = "VideoAdView",
                property = EventProperties.merge(adProperties?.toMap(), extraProperties),
            )
        }

        /**
         * Inside runOnTracker the steps keep a fixed order: flush the host, complete the progress
         * tracker, then unregister.
         */
        override fun complete() {
            host.metricTracker.trackApiCall(COMPLETION_AD_TRACKER) {
                host.runOnTracker {
                    host.logger.debug { "Video ad completion (id: $trackerId)" }
                    host.flush()
                    adEvent.complete()
                    host.unregister(this)
                }
            }
        }

        private fun logEvent(
            trackerId: String,
            eventName: String,
            property: EventProperties?,
        ) {
            // Only writes a debug message and flushes the host; nothing here sends an event
            // through a tracker.
            host.logger.debug {
                """Video ad event tracked (id: $trackerId)
                |name: $eventName
                |${"properties: $property".takeIf { property != null }}
                """.trimMargin()
            }

            host.flush()
        }
    }
}
