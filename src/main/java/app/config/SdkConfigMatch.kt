/*
 * Decides whether a device, app and SDK combination may run under a configuration by matching
 * version strings against simple wildcard patterns.
 */
package app.config

import com.welredor.android.config.api.model.SdkConfiguration

internal fun isSupported(
    manufacturer: String,
    osVersion: String,
    appId: String,
    appVersion: String,
    sdkVersion: String,
    config: SdkConfiguration
): Boolean {
    // Amazon devices use the "amazon" entry and all others the "android" entry, and built-in lists
    // apply only when that key is absent.
    val deprecatedVersions = if (manufacturer == "Amazon") {
        config.disabledOsVersions["amazon"] ?: listOf("3", "4", "4.5.1")
    } else {
        config.disabledOsVersions["android"] ?: listOf("4.*", "3.*", "2.*", "1.*")
    }

    // Any one match disables support: the OS version, the SDK version, or the app version under
    // any app-id pattern that matches appId.
    return !(
        deprecatedVersions.map { it.toVersionRegex() }.any { it.matches(osVersion) } ||
            config.disabledSdkVersions.map { it.toVersionRegex() }.any { it.matches(sdkVersion) } ||
            config.disabledAppVersions
                .filterKeys { it.toVersionRegex().matches(appId) }
                .any { entry -> entry.value.any { it.toVersionRegex().matches(appVersion) } }
        )
}

/**
 * Escapes dots, then maps "*" to any run and "?" to one character, so "4.*" becomes "4\..*", which
 * fully matches "4.4.2" but not "14.1".
 */
private fun String.toVersionRegex() =
    this.replace(".", "\\.")
        .replace("*", ".*")
        .replace("?", ".")
        .toRegex()
