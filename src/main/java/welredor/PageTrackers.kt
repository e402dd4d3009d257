/*
 * Keeps the live page trackers keyed by the id the caller gives; one shared instance, created on
 * first access, serves the plugin.
 */
package welredor

import ads.progress.PageTracker

class PageTrackers {
  private val pageTrackers: MutableMap<String, PageTracker> = mutableMapOf()

  fun containsPageTracker(id: String): Boolean = pageTrackers.containsKey(id)
  fun getPageTracker(id: String): PageTracker? = pageTrackers.get(id)
  fun removePageTracker(id: String) {
    pageTrackers.remove(id)
  }
  /**
   * Adding under an id that is already present replaces its tracker.
   */
  fun addPageTracker(pageTracker: PageTracker, id: String) {
    pageTrackers.put(id, pageTracker)
  }

  companion object {
    val instance: PageTrackers by lazy { PageTrackers() }
  }
}
