/*
 * Thrown when no page tracker is stored under the given id.
 */
package welredor

class PageTrackerNotFoundException(id: String): Exception("PageTracker is unexpected nil with id: $id")
