package app.events

import android.net.Uri

/** Records the page that events are tracked on: its address, referrer, title and screen name. */
interface EventTracker {
    /**
     * Null is allowed for a page that has no address.
     */
    fun setUrl(uri: Uri?)

    fun setReferrer(uri: Uri?)

    fun setTitle(title: String?)

    fun setScreenName(screenName: String?)
}
