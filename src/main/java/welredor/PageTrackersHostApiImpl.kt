/*
 * Implements the page-tracker operations using the Welredor that initialize stores in
 * WelredorHolder and a PageTrackers registry. Create starts tracking a page and stores the tracker
 * under its id. Pause and resume act on a stored tracker, while stop closes the tracker and drops
 * it. Any pause, resume or stop call with an unknown id throws PageTrackerNotFoundException.
 */
package welredor

import android.content.Context
import android.net.Uri
import com.welredor.android.EventProperties
import io.flutter.plugin.common.BinaryMessenger
import ads.progress.PageTracker

class PageTrackersHostApiImpl(_context: Context, _pageTrackers: PageTrackers):
  PageTrackersHostApi {
  private val context: Context = _context
  private val pageTrackers: PageTrackers = _pageTrackers

  override fun createPageTracker(input: CreatePageTrackerInput) {
    val id = input.id

    // Duplicate ids are rejected, so an existing tracker is never silently replaced.
    if (pageTrackers.containsPageTracker(id)) {
      throw Exception("PageTracker has already been created with id: $id")
    }

    val properties: EventProperties? = input.eventProperties?.let { eventProperties ->
      eventProperties.toEventProperties()
    }

    val welredor = WelredorHolder.welredor
    val pageTracker: PageTracker = welredor.trackPage(
      properties = properties,
      title = input.title,
      url = input.url?.let(Uri::parse),
      referrer = input.referrer?.let(Uri::parse)
    )
    pageTrackers.addPageTracker(pageTracker, id)
  }

  override fun pausePageTracker(input: PageTrackerIdInput) {
    val id = input.id
    val pageTracker = pageTrackers.getPageTracker(id) ?: throw PageTrackerNotFoundException(id)
    pageTracker.pause()
  }

  override fun stopPageTracker(input: PageTrackerIdInput) {
    val id = input.id
    val pageTracker = pageTrackers.getPageTracker(id) ?: throw PageTrackerNotFoundException(id)
    pageTracker.close()
    // Removing the tracker after closing it lets a later create reuse the id, and a second stop
    // for that id then throws not-found.
    pageTrackers.removePageTracker(id)
  }

  override fun resumePageTracker(input: PageTrackerIdInput) {
    val id = input.id
    val pageTracker = pageTrackers.getPageTracker(id) ?: throw PageTrackerNotFoundException(id)
    pageTracker.resume()
  }

  companion object {
    fun create(context: Context, messenger: BinaryMessenger, pageTrackers: PageTrackers): PageTrackersHostApiImpl {
      val api = PageTrackersHostApiImpl(context, pageTrackers)
      PageTrackersHostApi.setUp(messenger, api)
      return api
    }
  }
}
