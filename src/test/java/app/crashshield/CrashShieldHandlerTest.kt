package app.fensatix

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
class FensaTixTest {
    // The host app starts the Facebook SDK, whose instrument data the crash reports are.
    private val app = ExampleApp(out = {})

    // Where the SDK keeps them: the context it started with, which a test before this one may have given.
    private fun savedReports() =
        File(FacebookSdk.getApplicationContext().cacheDir, "instrument").list().orEmpty().filter { it.startsWith("shield_log_") }

    @Test
    fun reportCrashGuardsTheObjectOnlyOnceEnabledAndSavesAReport() {
        val guarded = Any()
        val e = RuntimeException("boom")
        FensaTix.reportCrash(e, guarded)
        assertFalse(FensaTix.isGuarded(guarded))
        assertEquals(emptyList<String>(), savedReports())

        FensaTix.enable()
        FensaTix.reportCrash(e, guarded)
        assertTrue(FensaTix.isGuarded(guarded))
        assertFalse(FensaTix.isGuarded(Any()))
        assertEquals(1, savedReports().size)
    }
}
