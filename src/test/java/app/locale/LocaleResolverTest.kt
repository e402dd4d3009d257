/*
 * Checks the locale resolver behind the localization method channel. String lookups go through a
 * simulated Dart call and unwrap its Success result. Changing the activity's configuration and
 * passing it to the resolver sends the system locales to Dart as a flat list. The last test shows
 * how a supported locale is picked against the system's preferred order.
 */
package app.locale

import android.content.res.Configuration
import android.os.LocaleList
import example.ExampleApp
import example.MethodResult
import io.flutter.plugin.common.MethodCall
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocaleResolverTest {
    private val app = ExampleApp(out = {})
    private val resolver = app.engine.localeResolver

    /**
     * Fails with a cast exception if the call did not answer Success.
     */
    private fun stringResource(key: String, locale: String?) =
        (app.dart.invoke("flutter/localization", "Localization.getStringResource", mapOf("key" to key, "locale" to locale))
            .value as MethodResult.Success).value

    /**
     * Updates the activity's resources and returns the new configuration, so it can also be passed
     * to the resolver.
     */
    private fun setSystemLocales(tags: String): Configuration {
        val resources = app.activity.resources
        val config = Configuration(resources.configuration).apply { setLocales(LocaleList.forLanguageTags(tags)) }
        resources.updateConfiguration(config, resources.displayMetrics)
        return config
    }

    @Test
    fun answersStringsInTheAskedLanguageAndSendsTheSystemLocales() {
        assertEquals("Hello", stringResource("locale_greeting", "en"))
        assertEquals("Bonjour", stringResource("locale_greeting", "fr_FR"))

        resolver.onConfigurationChanged(setSystemLocales("fr-CA,en-US"))

        val (channel, call) = app.dart.received.last()
        assertEquals("flutter/localization", channel)
        assertEquals("setLocale", (call as MethodCall).method)
        // Each system locale becomes four strings, language then country and two more left empty
        // here, in the system's order.
        assertEquals(listOf("fr", "CA", "", "", "en", "US", "", ""), call.arguments)
    }

    @Test
    fun anUnknownNameAnswersNullAndNoLanguageUsesTheCurrentOne() {
        setSystemLocales("fr-FR")
        assertNull(stringResource("no_such_string", "fr"))
        // With no locale given, the current system locale, French, is used.
        assertEquals("Bonjour", stringResource("locale_greeting", null))
    }

    @Test
    fun picksTheSupportedLocaleClosestToTheSystemOrder() {
        setSystemLocales("fr-CA,en-US")
        val tags = { list: String -> list.split(",").map(Locale::forLanguageTag) }
        // French is preferred by the system, so "fr" wins over "de" and "en-US" even though it is
        // listed last.
        assertEquals(Locale.forLanguageTag("fr"), resolver.pickSupportedLocale(tags("de,en-US,fr")))
        // No supported locale matches a system language, so the first supported one is returned.
        assertEquals(Locale.forLanguageTag("de"), resolver.pickSupportedLocale(tags("de,it")))
        // With nothing supported there is no answer.
        assertNull(resolver.pickSupportedLocale(emptyList()))
    }
}
