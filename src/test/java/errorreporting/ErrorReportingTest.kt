package errorreporting

import app.config.ConfigProvider
import app.platform.Platform
import app.platform.PlatformProvider
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.internal.errorreporting.db.model.HostApp
import io.reactivex.Observable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdktest.Backend

@RunWith(RobolectricTestRunner::class)
class ErrorReportingTest {
    private val backend = Backend()
    private val server = backend.server
    private val db = backend.db
    private val logged = backend.errors
    private val logger = backend.logger
    /**
     * Clock in milliseconds shared by the submitter and the reporter; the second test's steps of
     * 30_000 and 31_000 step across the 60-second period.
     */
    private var now = 10_000_000L
    private val config = object : ConfigProvider {
        // Observable.just hands this one configuration to every subscriber: at most two stored
        // errors in any 60-second period.
        override val configuration = Observable.just(SdkConfiguration(errorQuotaLimit = 2, errorQuotaPeriodInSeconds = 60))
    }

    // Unconfined: each report is stored before report returns
    private val reporter = ErrorReporterImpl(
        ErrorSubmitter.create(db.errorDao(), config) { now }, { "user-1" }, Observable.just("/* sdk 2.3.4 */ start()"),
        PlatformProvider { Platform.Flutter }, "com.app", "1.0", null, "14", logger, CoroutineScope(Dispatchers.Unconfined), Dispatchers.Unconfined,
    ) { now }
    /**
     * Reads the same DAO the submitter writes to, and posts through the Backend's network stack
     * with its retrying error handler.
     */
    private val publisher = ErrorPublisher(db.errorDao(), backend.api(), backend.errorHandler, logger)

    @After
    fun stop() = backend.close()

    private suspend fun stored() = db.errorDao().getAll().first()

    /**
     * Checks the condition every 20 ms and throws a timeout if it has not held within five
     * seconds.
     */
    private suspend fun await(condition: suspend () -> Boolean) = withTimeout(5000) {
        while (!condition()) delay(20)
    }

    /**
     * A posted batch is a JSON list of error objects; this gives each one's errorMessage.
     */
    private fun messages(post: Any?) = (post as List<*>).map { (it as Map<*, *>)["errorMessage"] }

    @Test
    fun errorsAreStoredWithinTheQuotaAndPublishedInABatch() = runBlocking {
        reporter.report("first", IllegalStateException("boom"))
        reporter.report("second", null)
        // All three reports share one clock instant, so the two before it fill the quota; this one
        // is turned away and only logged.
        reporter.report("third", null)
        assertEquals(listOf("first", "second"), stored().map { it.errorMessage })
        assertTrue(logged.contains("Could not add error, error quota reached"))
        with(stored()[0]) {
            assertEquals(Platform.Flutter, platform)
            // The version is taken out of the script text given to the reporter.
            assertEquals("2.3.4", JSSDKVersion)
            assertEquals("user-1", userId)
            assertEquals(HostApp("com.app", "1.0"), hostApp)
            // With no manufacturer available, the name falls back to this text carrying the "14"
            // passed to the reporter.
            assertEquals("Manufacturer unavailable (14)", deviceName)
            assertTrue(stackTrace!!.startsWith("java.lang.IllegalStateException: boom"))
        }

        val publishing = launch(Dispatchers.IO) { publisher.publish() }
        // The publisher deletes what it sent, so an empty table means the batch went out.
        await { stored().isEmpty() }
        publishing.cancel()
        assertEquals(listOf(listOf("first", "second")), server.posted("/api/errors").map(::messages))
        assertEquals("flutter", (server.posted("/api/errors")[0] as List<*>).map { (it as Map<*, *>)["platform"] }.first())
    }

    @Test
    fun theQuotaCountsOnlyTheErrorsOfItsPeriod() = runBlocking {
        reporter.report("first", null)
        // At 30 s the first report still counts, so "second" fills the quota and "third" is
        // refused.
        now += 30_000
        reporter.report("second", null)
        reporter.report("third", null)
        // At 61 s, "first" (0 s) has left the window but "second" (30 s) has not, so only one
        // counts and "fourth" is stored.
        now += 31_000
        reporter.report("fourth", null)
        assertEquals(listOf("first", "second", "fourth"), stored().map { it.errorMessage })
    }

    @Test
    fun aBatchFailingOnTheServerIsSentAgainAndOneRefusedIsDropped() = runBlocking {
        // Queued failures are used in order: the first post gets 500, the next 400.
        server.fail("/api/errors", 500)
        server.fail("/api/errors", 400)
        reporter.report("first", null)
        val publishing = launch(Dispatchers.IO) { publisher.publish() }
        // The first attempt, holding only "first", has failed with 500; "second" is reported
        // before the retry.
        await { server.requests.size == 1 }
        reporter.report("second", null)
        await { stored().isEmpty() }
        // Leaves time for any further post to show up before the check.
        delay(200)
        publishing.cancel()
        // The failed batch was sent again with "second" added. That retry was refused with 400 and
        // dropped, and no third post followed.
        assertEquals(listOf(listOf("first"), listOf("first", "second")), server.posted("/api/errors").map(::messages))
    }
}
