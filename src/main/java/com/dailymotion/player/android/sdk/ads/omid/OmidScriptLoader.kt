/*
 * Reads the bundled OMID script from a raw resource as UTF-8 text, turning a read failure into an
 * UnsupportedOperationException.
 */
package com.dailymotion.player.android.sdk.ads.omid

import android.content.Context
import com.dailymotion.player.android.sdk.ads.R
import java.io.IOException

internal object OmidScriptLoader {
    fun loadScript(context: Context): String {
        try {
            // The use block closes the stream even when reading fails.
            context.resources.openRawResource(R.raw.omsdk_v1).use {
                return it.readBytes().toString(charset = Charsets.UTF_8)
            }
        } catch (error: IOException) {
            throw UnsupportedOperationException("Hum, omid resource not found", error)
        }
    }
}
