/*
 * Tests fetching the SDK configuration from the CDN, caching it in preferences, and the kill
 * switch check. CachedConfigApi wraps the API and the store. ConfigProviderImpl for "ws" syncs
 * through it and exposes the result as a stream. A 503 or an unreachable server falls back to the
 * cached copy. A 404, or a failure with an empty cache, passes the error on.
 */
package app.config

import app.errors.PreferenceCache
import app.errors.WelredorStorageProvider
import com.welredor.android.config.api.ConfigApi
import com.welredor.android.config.api.model.SdkConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import sdktest.Backend
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ConfigurationTest {
    private val backend = Backend()
    private val server = backend.server
    /**
     * A typed store for SdkConfiguration, kept in the "configs" preferences and serialised with
     * Moshi.
     */
    private val store = WelredorStorageProvider(PreferenceCache("configs", RuntimeEnvironment.getApplication(), backend.moshi), backend.moshi, backend.reporter)
        .createStore<SdkConfiguration>(SdkConfiguration::class.java)
    /**
     * Uses the CDN base URL, where the configuration is served at /cdn/ws/config.json.
     */
    private val config = CachedConfigApi(backend.api<ConfigApi>(server.cdnBaseUrl), store)
    private val provider = ConfigProviderImpl("ws", config, backend.logger, backend.errorHandler)

    @After
    fun stop() = backend.close()

    @Test
    fun theConfigurationIsFetchedCachedAndReadFromTheCacheWhenTheServerIsDown() {
        provider.syncConfiguration().blockingAwait()
        val fetched = provider.configuration.blockingFirst()
        assertEquals(listOf("aaid", "email"), fetched.allowedAliases)
        assertEquals(SdkConfiguration.ClassificationModels(true, 500), fetched.classificationModels)
        assertEquals(1000, fetched.eventsLimit)

        server.fail("/cdn/ws/config.json", 503)
        // A 503 is answered from the cache with the same configuration.
        assertEquals(fetched, config.getConfiguration("ws").blockingGet())
        server.close()
        // With the server closed, syncing still completes and the provider keeps the cached
        // configuration.
        provider.syncConfiguration().blockingAwait()
        assertEquals(fetched, provider.configuration.blockingFirst())
    }

    @Test
    fun aClientErrorOrAnEmptyCachePassesTheErrorOn() {
        // The first fetch fills the cache that the next call could fall back on.
        config.getConfiguration("ws").blockingGet()
        server.fail("/cdn/ws/config.json", 404)
        // A 404 is passed on as an HttpException even though a cached copy exists.
        config.getConfiguration("ws").test().assertError(HttpException::class.java)
        config.clearConfiguration("ws")
        server.close()
        // With the cache cleared and the server closed, the network IOException reaches the
        // caller.
        config.getConfiguration("ws").test().assertError(IOException::class.java)
    }

    @Test
    fun theKillSwitchDisablesAListedVersion() {
        val fetched = config.getConfiguration("ws").blockingGet()
        // The first call is supported. Each following case changes one or two of its arguments and
        // shows which values the fetched configuration refuses.
        assertTrue(isSupported("Google", "14", "com.app", "2.0", "1.9.0", fetched))
        assertFalse(isSupported("Google", "4.4", "com.app", "2.0", "1.9.0", fetched))
        assertFalse(isSupported("Amazon", "4.5.1", "com.app", "2.0", "1.9.0", fetched))
        assertFalse(isSupported("Google", "14", "com.app", "2.0", "1.8.3", fetched))
        assertFalse(isSupported("Google", "14", "com.example.news", "0.9.1", "1.9.0", fetched))
        // The same package passes with app version "1.0" but not with "0.9.1".
        assertTrue(isSupported("Google", "14", "com.example.news", "1.0", "1.9.0", fetched))
        // A default configuration with no fetched data still refuses "4.1".
        assertFalse(isSupported("Google", "4.1", "com.app", "2.0", "1.9.0", SdkConfiguration()))
    }
}
