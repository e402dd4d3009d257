package com.dailymotion.player.android.sdk.consent

import android.content.Context
import android.preference.PreferenceManager

/**
 * Reads the consent string that a consent management platform keeps in the app's default
 * preferences (IAB TCF).
 */
internal object ConsentManager {
    var consentString: String? = null
        private set

    fun loadConsentString(context: Context) {
        // Null when no platform has stored a string; read only on this call, not kept in sync.
        consentString = PreferenceManager.getDefaultSharedPreferences(context).getString("IABTCF_TCString", null)
    }
}
