package ads.progress

import android.net.Uri
import app.config.ConfigProvider
import app.events.EventTracker
import client.ClientInfoProvider
import com.welredor.android.EventProperties

/**
 * One page view: it sets the client context to the page (a new view), tracks "Pageview", and when
 * closed tracks "PageviewEngagement" with the seconds the page was engaged (not paused).
 */
class PageRecord(
    private val pageId: String,
    private val tracker: AdEventTracker,
    eventTracker: EventTracker,
    private val clientInfoProvider: ClientInfoProvider,
    private val screenName: String?,
    private val url: Uri?,
    private val referrer: Uri?,
    configProvider: ConfigProvider,
    private val eventProperties: EventProperties?,
    private val clock: () -> Long,
) : PageTracker {
    private var engagedMs = 0L
    /**
     * The page counts as engaged from the moment it is built.
     */
    private var resumedAt: Long? = clock()
    private var closed = false

    /**
     * The client context is set to this page before Pageview is tracked.
     */
    init {
        eventTracker.setUrl(url)
        eventTracker.setTitle(screenName)
        eventTracker.setReferrer(referrer)
        track("Pageview", eventProperties)
    }

    @Synchronized
    override fun pause() {
        // A pause while already paused adds nothing.
        resumedAt?.let { engagedMs += clock() - it }
        resumedAt = null
    }

    @Synchronized
    override fun resume() {
        // Resuming after close does nothing, so no time after close is counted.
        if (!closed && resumedAt == null) resumedAt = clock()
    }

    @Synchronized
    override fun close() {
        if (closed) return
        // Folds in the running span: resumed at 1000 and closed at 4500 adds 3500 ms, reported as
        // 3.5.
        pause()
        closed = true
        val engagement = EventProperties(mapOf("engaged_time" to engagedMs / 1000.0))
        track("PageviewEngagement", EventProperties.merge(eventProperties, engagement))
    }

    private fun track(name: String, properties: EventProperties?) =
        tracker.track(name, properties, clientInfo(), pageId, EventType.Page)

    // The client as it is now, with this page's address, title and referrer
    private fun clientInfo() = clientInfoProvider.clientInfo().copy(url = url?.toString(), title = screenName, referrer = referrer?.toString())
}
