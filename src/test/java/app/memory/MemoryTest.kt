/*
 * Checks that the memory resource manager starts and closes a resource according to the
 * configuration. The factory passed to it counts each start and returns a Closeable that counts
 * each close. Trim events from the application close the resource only at configured levels.
 * Entering the background starts it again, and disposing the manager's observation closes whatever
 * is open.
 */
package app.memory

import android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
import android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
import app.config.ConfigProvider
import com.welredor.android.config.api.model.SdkConfiguration
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.Closeable

@RunWith(RobolectricTestRunner::class)
class MemoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private var started = 0
    private var closed = 0

    /**
     * Each start increments started and returns a Closeable that increments closed when the
     * manager closes it.
     */
    private fun manager(autoStart: Boolean) = MemoryResourceManager(
        object : ConfigProvider {
            override val configuration = Observable.just(SdkConfiguration(autoStart = autoStart, trimMemoryLevels = listOf(TRIM_MEMORY_BACKGROUND)))
        },
    ) { started++; Closeable { closed++ } }

    @Test
    fun aConfiguredTrimLevelClosesTheResource() {
        val manager = manager(autoStart = true)
        val observing = manager.observe().subscribe()
        val trims = MemoryTrimObserver(app, manager).trimMemoryEvents().subscribe()
        assertEquals(1 to 0, started to closed)
        // UI_HIDDEN is not among the configured trim levels, so nothing closes.
        app.onTrimMemory(TRIM_MEMORY_UI_HIDDEN)
        assertEquals(1 to 0, started to closed)
        app.onTrimMemory(TRIM_MEMORY_BACKGROUND)
        assertEquals(1 to 1, started to closed)

        // going to the background starts it again; once the trims are no longer observed only the end closes it
        manager.onEnterBackground()
        trims.dispose()
        // With the trim observation disposed, this trim no longer closes the resource.
        app.onTrimMemory(TRIM_MEMORY_BACKGROUND)
        assertEquals(2 to 1, started to closed)
        observing.dispose()
        assertEquals(2 to 2, started to closed)
    }

    @Test
    fun withoutAutoStartTheResourceStartsOnceInTheBackground() {
        val manager = manager(autoStart = false)
        val observing = manager.observe().subscribe()
        assertEquals(0, started)
        manager.onEnterBackground()
        // A second background entry does not start the resource again.
        manager.onEnterBackground()
        assertEquals(1, started)
        observing.dispose()
        assertEquals(1, closed)
    }
}
