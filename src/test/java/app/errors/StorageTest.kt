/*
 * Checks a preferences-backed typed storage layer and the completable merger. The storage tests
 * write values through typed keys, then build a new provider over the same preferences to act as a
 * restart and read the values back. They also read and write the raw preferences file directly,
 * either to plant text that no longer parses or stored versions that must migrate, or to check
 * exactly what the provider left behind. The last test checks that a merge of completables fails
 * with a source's error only after every source has ended.
 */
package app.errors

import android.content.Context
import app.query.QueryStates
import app.reporting.ErrorReporter
import com.welredor.android.state.PersistedState
import io.reactivex.Completable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdk.core.createMoshi
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val moshi = createMoshi()
    /**
     * Holds the message of each report, so a test can count how many failures the provider
     * reported.
     */
    private val reported = mutableListOf<String>()
    private val reporter = object : ErrorReporter {
        override fun report(message: String, throwable: Throwable?) {
            reported.add(message)
        }
    }

    /**
     * Each call builds a fresh provider over the same cache name, so a value read through a second
     * provider can only have come from the stored preferences.
     */
    private fun provider() = WelredorStorageProvider(PreferenceCache("org", context, moshi), moshi, reporter)

    /**
     * The preferences file the provider writes to, opened directly so tests can plant raw text or
     * versions and inspect results without going through the keys.
     */
    private fun prefs() = context.getSharedPreferences("welredor-org", Context.MODE_PRIVATE)

    @Test
    fun aTypedValueReadsBackAfterARestart() {
        StorageKey.CachedActivationsKey.createValue(provider()).set(mapOf("gam" to listOf("1", "2")))
        StorageKey.UserIdKey.createValue(provider()).store("user-1")
        StorageKey.LastSentStateKey.createValue(provider()).store(PersistedState("user-1", 3, QueryStates.empty()))

        val restarted = provider()
        assertEquals(mapOf("gam" to listOf("1", "2")), StorageKey.CachedActivationsKey.createValue(restarted).get())
        // The raw form is the JSON text as stored, here the map written compactly with no spaces.
        assertEquals("{\"gam\":[\"1\",\"2\"]}", StorageKey.CachedActivationsKey.createValue(restarted).getRaw())
        assertEquals("user-1", StorageKey.UserIdKey.createValue(restarted).get())
        assertEquals(PersistedState("user-1", 3, QueryStates.empty()), StorageKey.LastSentStateKey.createValue(restarted).get())
        // Building a provider leaves the stored version at 50.
        assertEquals(50, prefs().getInt("version", 0))
    }

    @Test
    fun storedTextThatNoLongerReadsIsReportedAndReadsAsNull() {
        val value = StorageKey.CachedSegmentsKey.createValue(provider())
        // Written behind the provider's back, so the stored text cannot be parsed as the value's
        // type.
        prefs().edit().putString("cachedSegments", "not json").commit()
        // The failed parse is not thrown: the read gives null and exactly one report is added, as
        // the next assertion counts.
        assertNull(value.get())
        assertEquals(1, reported.size)
        // Setting null removes the key rather than storing some text for null.
        value.set(null)
        assertNull(prefs().getString("cachedSegments", null))
    }

    @Test
    fun migrationsRunByStoredVersion() {
        // From version 20 the migration removes "configuration" but leaves a plain "u" user id
        // untouched.
        prefs().edit().putInt("version", 20).putString("configuration", "{}").putString("userId", "u").commit()
        provider()
        assertNull(prefs().getString("configuration", null))
        assertEquals("u", prefs().getString("userId", null))

        // From version 27 values stored as quoted JSON strings are unquoted, so "\"s-1\"" becomes
        // "s-1", and "script" is removed.
        prefs().edit().putInt("version", 27).putString("sessionId", "\"s-1\"").putString("userId", "\"u-2\"").putString("script", "x").commit()
        provider()
        assertEquals("s-1", prefs().getString("sessionId", null))
        assertEquals("u-2", prefs().getString("userId", null))
        assertNull(prefs().getString("script", null))

        // A stored version above 50 still changes things: the session id is removed, the user id
        // is kept and the version is set back to 50.
        prefs().edit().putInt("version", 51).putString("sessionId", "s").commit()
        provider()
        assertNull(prefs().getString("sessionId", null))
        assertEquals("u-2", prefs().getString("userId", null))
        assertEquals(50, prefs().getInt("version", 0))
    }

    @Test
    fun mergeFailsWithAnErrorOfASourceOnceAllHaveFinished() {
        val error = IllegalStateException("last")
        // Completes after 50 ms, so in the first merge the failing source ends only after the
        // other source has already completed.
        val later = Completable.timer(50, TimeUnit.MILLISECONDS)
        CompletableMerger.merge(later.andThen(Completable.error(error)), Completable.complete()).test().await().assertError(error)
        // an error of a source that finishes before another fails the merge too, once all have finished
        val first = IllegalStateException("first")
        // The error comes at once but the timer still runs, so await holds until the merge ends
        // about 50 ms later.
        CompletableMerger.merge(Completable.error(first), later).test().await().assertError(first)
    }
}
