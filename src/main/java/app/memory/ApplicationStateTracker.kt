package app.memory

import java.io.Closeable

/** Told of the system's memory trim levels. */
internal interface MemoryPressureListener {
    /**
     * The level arrives as the platform's raw Int, not mapped to any enum.
     */
    fun onTrimMemory(level: Int)
}

/** Told when the application goes to the background and of memory pressure; closed when done. */
internal interface ApplicationStateTracker : MemoryPressureListener, Closeable {
    fun onEnterBackground()
}
