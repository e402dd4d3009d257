package ads.progress

import java.io.Closeable

/** A page view being tracked: its engagement counts while it is not paused, until it is closed. */
interface PageTracker : Closeable {
    fun pause()

    fun resume()

    override fun close()
}

/** Page ids are plain UUID strings. */
object PageIds {
    /**
     * Returns the id unchanged, without checking its format.
     */
    fun toPageId(id: String): String = id
}

/** A progress tracker's id. */
fun String.toProgressId(): String = this
