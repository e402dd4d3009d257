package app.crashshield

import com.facebook.FacebookSdk
import example.ExampleApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashShieldHandlerTest {
    // The host app starts the Facebook SDK, whose instrument data the crash reports are.
    private val app = ExampleApp(out = {})

    // Where the SDK keeps them: the context it started with, which a test before this one may have given.
    private fun savedReports() =
        File(FacebookSdk.getApplicationContext().cacheDir, "instrument").list().orEmpty().filter { it.startsWith("shield_log_") }

    @Test
    fun reportCrashGuardsTheObjectOnlyOnceEnabledAndSavesAReport() {
        val guarded = Any()
        val e = RuntimeException("boom")
        // Before enable, reporting neither guards the object nor saves a report.
        CrashShieldHandler.reportCrash(e, guarded)
        assertFalse(CrashShieldHandler.isGuarded(guarded))
        assertEquals(emptyList<String>(), savedReports())

        CrashShieldHandler.enable()
        CrashShieldHandler.reportCrash(e, guarded)
        assertTrue(CrashShieldHandler.isGuarded(guarded))
        // Only the object that was reported becomes guarded.
        assertFalse(CrashShieldHandler.isGuarded(Any()))
        // Exactly one report per enabled crash.
        assertEquals(1, savedReports().size)
    }
}
