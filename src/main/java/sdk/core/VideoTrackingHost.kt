/*
 * Creates video trackers. The overloads and startMedia differ only in whether they fill the page
 * context or the media source, and each one calls createMediaTracker. That method adds local_time
 * to the caller's properties and builds a private tracker, which registers a MediaProgressTracker
 * with the host, writes a debug entry and flushes. stop later flushes, stops and unregisters that
 * progress tracker inside runOnTracker.
 */
package sdk.core

import android.net.Uri
import app.config.ConfigProvider
import app.logging.Logger
import app.metrics2.ApiCallName.CREATE_MEDIA_TRACKER
import app.metrics2.ApiCallName.STOP_MEDIA_TRACKER
import client.ClientInfoProvider
import app.store.UserStore
import com.welredor.android.EventProperties
import ads.progress.MediaProgressTracker
import api.VideoTracker as MediaTracker
import api.VideoTracker.PageProperties as MediaContext
import api.VideoTracker.VideoProperties as MediaSource
import ads.progress.toProgressId
import java.io.Closeable
import java.util.UUID
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime

internal interface VideoTrackingHost : PageStateHost, TrackApiHost, Lifecycle, TrackerHost<MediaTracker>,
    Closeable {
    val logger: Logger
    val mediaClientInfoProvider: ClientInfoProvider
    val userStore: UserStore
    val mediaTrackingHost: TrackingHost
    val videoConfigProvider: ConfigProvider

    /** A video on the page given by its title, address and referrer. */
    fun createVideoTracker(duration: Long, properties: EventProperties?, title: String?, url: Uri?, referrer: Uri?): MediaTracker =
        createMediaTracker(duration, MediaContext(title, url, referrer), null, properties)

    /**
     * Takes ready-made video and page objects. Its argument order differs from createMediaTracker,
     * which takes the page context before the media source.
     */
    fun createVideoTracker(duration: Long, videoProperties: MediaSource?, pageProperties: MediaContext?, eventProperties: EventProperties?): MediaTracker =
        createMediaTracker(duration, pageProperties, videoProperties, eventProperties)

    /**
     * Builds only a media source from id, uri and thumbnail and leaves the page context null.
     */
    fun startMedia(
        duration: Long,
        properties: EventProperties?,
        id: String,
        uri: Uri?,
        thumbnail: Uri?,
    ): MediaTracker = createMediaTracker(
        duration = duration,
        context = null,
        mediaSource = MediaSource(id, uri, thumbnail),
        properties = properties,
    )

    fun createMediaTracker(
        duration: Long,
        context: MediaContext?,
        mediaSource: MediaSource?,
        properties: EventProperties?,
    ): MediaTracker =
        CREATE_MEDIA_TRACKER.trackApiCall {
            // A null properties yields a builder holding only local_time. The caller's unstamped
            // original goes separately as extraProperties and is used for the log.
            val eventProperties =
                (properties?.toBuilder() ?: EventProperties.Builder())
                    .with(
                        "local_time",
                        ZonedDateTime.now(ZoneId.systemDefault())
                            .format(EventProperties.localTimeFormatter()),
                    )
                    .build()

            MediaTrackerImpl(
                host = this,
                context = context,
                source = mediaSource,
                properties = eventProperties,
                duration = duration,
                extraProperties = properties,
            )
        }

    /**
     * Unlike the ad path, this class writes nothing to the user store itself; it hands the store
     * to the MediaProgressTracker.
     */
    private class MediaTrackerImpl(
        private val host: VideoTrackingHost,
        context: MediaContext?,
        source: MediaSource?,
        properties: EventProperties,
        duration: Long,
        private val extraProperties: EventProperties?,
    ) : MediaTracker {
        /**
         * Each instance gets its own random progress id, which is used by the progress tracker and
         * the debug lines.
         */
        val trackerId = UUID.randomUUID().toString().toProgressId()

        /**
         * startTime is fixed at 0, and the caller's duration is passed separately as
         * videoDurationMs.
         */
        val mediaTracker =
            MediaProgressTracker(
                trackerId = trackerId,
                userStore = host.userStore,
                clientInfoProvider = host.mediaClientInfoProvider,
                mediaContext = context,
                mediaSource = source,
                tracker = host.mediaTrackingHost.tracker,
                configProvider = host.videoConfigProvider,
                startTime = 0,
                properties = properties,
                videoStartEvent = "Videoview",
                videoEngagementEvent = "VideoEngagement",
                videoCompletionEvent = "VideoCompletion",
                adStartEvent = "VideoAdView",
                adClickedEvent = "VideoAdClicked",
                adEngagementEvent = "VideoAdEngagement",
                adCompletionEvent = "VideoAdCompletion",
                videoDurationMs = duration,
                nowProvider = { System.currentTimeMillis() },
            )

        /**
         * Unregisters mediaTracker, the progress tracker that init registered.
         */
        override fun stop() {
            // The debug line is written outside runOnTracker; flush, stop and unregister then run
            // inside it in that order.
            host.metricTracker.trackApiCall(STOP_MEDIA_TRACKER) {
                host.logger.debug { "Video stopped (id: $trackerId)" }

                host.runOnTracker {
                    host.flush()
                    mediaTracker.stop()
                    host.unregister(mediaTracker)
                }
            }
        }

        init {
            // Kotlin runs initializers in declaration order, and this block comes after trackerId
            // and mediaTracker, so both are set before registration. Moving init above them would
            // register a null.
            host.register(mediaTracker)

            // No ad properties are merged here, so only the caller's original properties are
            // logged, under the same name as videoStartEvent.
            logEvent(
                trackerId = trackerId,
                eventName = "Videoview",
                property = EventProperties.merge(null, extraProperties),
            )
        }

        private fun logEvent(
            trackerId: String,
            eventName: String,
            property: EventProperties?,
        ) {
            // Writes a debug message and flushes the host; it sends no event through the tracker.
            host.logger.debug {
                """Video event tracked (id: $trackerId)
                |name: $eventName
                |${"properties: $property".takeIf { property != null }}
                """.trimMargin()
            }

            host.flush()
        }
    }
}
