/*
 * Builds the user agent once, on first use, from the platform name and the http.agent property or
 * a fallback.
 */
package app.errors

import app.platform.PlatformProvider

class DefaultUserAgentProvider(platformProvider: PlatformProvider) : UserAgentProvider {

    private val userAgent by lazy {
        "${platformProvider.provide().name}: ${System.getProperty("http.agent") ?: "Android SDK 1.9.0"}"
    }

    override fun provide(): String = userAgent
}
