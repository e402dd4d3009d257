/*
 * Creates page trackers for screens. createPageTracker, metered as CREATE_PAGE_TRACKER, builds an
 * anonymous PageTracker with a random page id and a PageRecord wired to the host's tracker, event
 * tracker, client info and config providers. Building the PageRecord registers it, and
 * construction then logs a Pageview and calls ensureInitialized. close, resume and pause are each
 * metered and logged, then deferred through runOnTracker to act on the PageRecord; close also
 * calls unregisterPage.
 */
package sdk.core

import android.net.Uri
import ads.progress.PageIds
import ads.progress.PageRecord
import ads.progress.PageTracker
import app.config.ConfigProvider
import client.ClientInfoProvider
import app.events.EventTracker
import app.logging.Logger
import app.metrics2.ApiCallName
import com.welredor.android.EventProperties
import java.io.Closeable
import java.util.UUID

internal interface WelredorTracker :
    Closeable,
    TrackerCore,
    Lifecycle,
    TrackApiHost,
    PageStateHost {
    val logger: Logger
    val pageClientInfoProvider: ClientInfoProvider
    val pageEventTracker: EventTracker
    val pageTrackingHost: TrackingHost
    val pageConfigProvider: ConfigProvider

    /**
     * title is passed as createPageTracker's screenName argument.
     */
    fun trackPage(properties: EventProperties?, title: String?, url: Uri?, referrer: Uri?) = createPageTracker(properties, title, url, referrer)

    override fun createPageTracker(
        properties: EventProperties?,
        screenName: String?,
        url: Uri?,
        referrer: Uri?,
    ): PageTracker =
        ApiCallName.CREATE_PAGE_TRACKER.trackApiCall {
            object : PageTracker {
                /**
                 * Each tracker gets a fresh random UUID string converted through PageIds.toPageId,
                 * so two trackers for the same screen get different ids.
                 */
                private val pageId = PageIds.toPageId(UUID.randomUUID().toString())
                /**
                 * Initializers run in declaration order, so pageId exists before the PageRecord is
                 * built. registerPage runs during construction, before init logs the Pageview.
                 */
                private val pageRecord =
                    PageRecord(
                        pageId = pageId,
                        tracker = pageTrackingHost.tracker,
                        eventTracker = pageEventTracker,
                        clientInfoProvider = pageClientInfoProvider,
                        screenName = screenName,
                        url = url,
                        referrer = referrer,
                        configProvider = pageConfigProvider,
                        eventProperties = properties,
                        clock = { System.currentTimeMillis() },
                    ).also { registerPage(it) }

                /**
                 * Runs after both properties are set. Because logPageEvent calls ensureInitialized
                 * outside runOnTracker, initialization is requested synchronously when the tracker
                 * is created.
                 */
                init {
                    logPageEvent(pageId, "Pageview", properties)
                }

                override fun close() =
                    apiTracker.trackApiCall(ApiCallName.CLOSE_PAGE_TRACKER) {
                        logger.log { "Page stopped (id: $pageId)" }

                        // The record is closed and unregistered only once session components are
                        // available, while the log line above is written immediately.
                        runOnTracker {
                            ensureInitialized()
                            pageRecord.close()
                            unregisterPage(this)
                        }
                    }

                override fun resume() =
                    apiTracker.trackApiCall(ApiCallName.RESUME_PAGE_TRACKER) {
                        logger.log { "Page resumed (id: $pageId)" }

                        runOnTracker {
                            ensureInitialized()
                            pageRecord.resume()
                        }
                    }

                override fun pause() =
                    apiTracker.trackApiCall(ApiCallName.PAUSE_PAGE_TRACKER) {
                        logger.log { "Page paused (id: $pageId)" }

                        // pause skips ensureInitialized, unlike close and resume.
                        runOnTracker {
                            pageRecord.pause()
                        }
                    }

                private fun logPageEvent(
                    id: String,
                    name: String,
                    properties: EventProperties?,
                ) {
                    // trimMargin strips leading whitespace up to each | marker, giving a
                    // left-aligned multi-line message.
                    logger.log {
                        """Page event tracked (id: $id)
                           |name: $name
                           |${properties?.let { "properties: $properties" }}
                        """.trimMargin()
                    }
                    ensureInitialized()
                }
            }
        }
}
