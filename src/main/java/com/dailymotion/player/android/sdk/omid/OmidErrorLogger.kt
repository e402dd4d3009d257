/*
 * Turns each error that the OMID manager reports into one multi-line error log entry, holding the
 * error text, the exception's localized message and the optional debug detail.
 */
package com.dailymotion.player.android.sdk.omid

import com.dailymotion.player.android.sdk.Logger
import com.dailymotion.player.android.sdk.ads.omid.OmidManager

internal class OmidErrorLogger : OmidManager.OmidErrorListener {
    override fun onOmidError(error: String, exception: Exception, debug: String?) {
        Logger.logError(
            """==> Omid error: { error=$error
              |  exception=${exception.localizedMessage}
              |  debug=$debug
              |}""".trimMargin()
        )
    }
}
