/*
 * Holds the canonical Java class names of the queue event types.
 */
package app.classnames

import queue.EventFilter
import queue.EventQueue

object ClassNames {
    val eventQueueClassName: String = EventQueue::class.java.canonicalName
    val eventFilterClassName: String = EventFilter::class.java.canonicalName
}
