@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dailymotion.player.android.sdk.webview

import android.content.Context
import com.dailymotion.player.android.sdk.Dailymotion
import com.dailymotion.player.android.sdk.PlayerView
import com.dailymotion.player.android.sdk.listeners.AdListener
import com.dailymotion.player.android.sdk.listeners.PlayerListener
import com.dailymotion.player.android.sdk.listeners.VideoListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Holds the state of a suspended setupPlayer call, so its locals survive across suspension points.
 */
internal class PlayerSetupContinuation(
    private val owner: PlayerWebViewHost,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    /**
     * The step to resume at; setupPlayer reads it to know where to continue.
     */
    var label: Int = 0
    var viewContext: Context? = null
    var loadState: CustomWebView? = null
    var playerView: PlayerView? = null
    var setupListener: Dailymotion.PlayerSetupListener? = null
    var playerListener: PlayerListener? = null
    var videoListener: VideoListener? = null
    var adListener: AdListener? = null
    var player: PlayerWebViewHost? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the top bit of label so the re-entered setupPlayer reuses this object instead of
        // building a new one.
        label = label or 0x80000000.toInt()
        // The null arguments are placeholders; on resume the real values come from the fields
        // above.
        return owner.setupPlayer(null, null, null, null, null, null, this)
    }
}
