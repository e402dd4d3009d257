/*
 * Checks that the Android logger skips messages below its minimum level, splits long messages into
 * chunks, and logs an error with its message followed by the throwable.
 */
package app.logging

import android.util.Log
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    private val logger: Logger = AndroidLogger

    /**
     * Resets the shared logger's level so other tests start from ERROR.
     */
    @After
    fun reset() = AndroidLogger.setMinLevel(Log.ERROR)

    @Test
    fun messagesAtOrAboveTheMinimumLevelArePrintedInChunks() {
        AndroidLogger.setMinLevel(Log.INFO)
        logger.debug { "hidden" }
        logger.log { "hidden too" }
        logger.info { "x".repeat(9000) }
        logger.error(IllegalStateException("boom")) { "failed" }

        val logs = ShadowLog.getLogsForTag("Welredor")
        // A 9000-character message is split into chunks of at most 4000: 4000, 4000 and 1000.
        assertEquals(listOf(4000, 4000, 1000), logs.take(3).map { it.msg.length })
        assertEquals(Log.ERROR, logs[3].type)
        assertEquals("failed", logs[3].msg.lines().first())
        // The throwable's string form follows the message on the next line.
        assertEquals("java.lang.IllegalStateException: boom", logs[3].msg.lines()[1])
    }
}
