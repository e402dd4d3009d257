/*
 * Builds the load command, whose payload names the video, the playlist and the start time to load.
 */
package com.dailymotion.player.android.sdk.webview.bridge

import org.json.JSONObject

internal class LoadCommand(
    private val video: String?,
    private val playlist: String?,
    private val startTime: Long?
) : BridgeCommand(NAME, CommandTarget.PAYLOAD) {
    /**
     * Null arguments are left out, e.g. a video of "x" alone gives {"video":"x"}, and all nulls
     * give {}.
     */
    override fun toPayloadJson(): String {
        val json = JSONObject()
        video?.let {
            json.put("video", it)
        }
        playlist?.let {
            json.put("playlist", it)
        }
        startTime?.let {
            json.put("startTime", it)
        }

        return json.toString()
    }

    companion object {
        const val NAME: String = "load"
    }
}
