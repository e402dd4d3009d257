/*
 * Drives the Facebook plugin through its Pigeon host API channels on an ExampleApp engine. It
 * checks that each call sets the matching Facebook SDK switch, and that destroying the engine
 * removes the handlers.
 */
package facebook

import com.facebook.FacebookSdk
import example.ExampleApp
import example.PigeonValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FacebookPluginTest {
    private val app = ExampleApp(out = {})

    private fun send(method: String, message: Any?) =
        app.dart.send("dev.flutter.pigeon.asiaone_facebook.AsiaoneFacebookHostApi.$method", message)

    /**
     * The call's single argument: a PigeonValue wrapping the flag as its one field.
     */
    private fun input(flag: Boolean) = listOf(PigeonValue(128, listOf(flag)))

    @Test
    fun setAutoLogAppEventsEnabledSetsTheSdkSwitch() {
        // A call with no result replies with a one-element list holding null.
        assertEquals(listOf(null), send("setAutoLogAppEventsEnabled", input(false)).value)
        assertFalse(FacebookSdk.getAutoLogAppEventsEnabled())
        send("setAutoLogAppEventsEnabled", input(true))
        assertTrue(FacebookSdk.getAutoLogAppEventsEnabled())
    }

    @Test
    fun setAdvertiserIDCollectionEnabledSetsTheSdkSwitch() {
        assertEquals(listOf(null), send("setAdvertiserIDCollectionEnabled", input(false)).value)
        assertFalse(FacebookSdk.getAdvertiserIDCollectionEnabled())
        send("setAdvertiserIDCollectionEnabled", input(true))
        assertTrue(FacebookSdk.getAdvertiserIDCollectionEnabled())
    }

    @Test
    fun detachingClearsTheChannels() {
        // Destroying the engine detaches the plugin, which must unregister its channel handlers.
        app.engine.destroy()
        assertFalse(app.engine.hasHandler("dev.flutter.pigeon.asiaone_facebook.AsiaoneFacebookHostApi.setAutoLogAppEventsEnabled"))
    }
}
