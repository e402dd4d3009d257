package api

import android.net.Uri

/** A video being tracked, until it is stopped. */
interface VideoTracker {
    /**
     * Ends the tracking of this video, which is tracked only until then.
     */
    fun stop()

    /** The video: its id, address and thumbnail. */
    data class VideoProperties(val videoId: String, val uri: Uri?, val thumbnail: Uri?)

    /** The page the video plays on. */
    data class PageProperties(val title: String?, val url: Uri?, val referrer: Uri?)
}
