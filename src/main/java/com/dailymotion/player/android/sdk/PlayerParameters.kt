/*
 * Caller-supplied settings for a new player, read by PlayerView.initialize to build the player
 * URL; the internal fields carry the environment base URL and extra query parameters.
 */
package com.dailymotion.player.android.sdk

import com.dailymotion.player.android.sdk.utils.PublicApi

@PublicApi
@Suppress("LongParameterList")
class PlayerParameters(
    val customConfig: Map<String, String>? = null,
    val scaleMode: ScaleMode = ScaleMode.Fit,
    val mute: Boolean = false,
    val startTime: Long = 0L,
    val loop: Boolean = false,
    val allowAAID: Boolean = true,
) {

    internal var customAppName: String? = null
    internal var envUrl: GeoConfig = EnvUrls.DEFAULT
    /**
     * Entries are appended as they are, as URL query parameters after all the standard ones.
     */
    internal val queryStringParameterMap: MutableMap<String, String> = mutableMapOf()

}
