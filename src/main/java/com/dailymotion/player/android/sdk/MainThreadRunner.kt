package com.dailymotion.player.android.sdk

import android.os.Handler
import android.os.Looper

/**
 * Small abstraction over [Handler] for delegating work to the main thread.
 */
internal class MainThreadRunner {
    /**
     * Bound to the main looper, so posted blocks run on the UI thread whichever thread calls in.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun runOnMainThread(block: () -> Unit) {
        // Always posts, even from the main thread, so the block runs later and never inline.
        handler.post(block)
    }
}
