package app.store

import android.net.Uri

/** The media that the last video or ad tracker was created for. */
class UserStore {
    /**
     * Volatile so writes are seen across threads; each field is set on its own.
     */
    @Volatile var trackerId: String? = null
    @Volatile var mediaUri: Uri? = null
    @Volatile var thumbnail: Uri? = null
    @Volatile var videoId: String? = null
}
