package com.dailymotion.player.android.sdk.webview.bridge

import org.json.JSONObject

/** Where a command's argument comes from: none, its value (quoted), its data, extra or payload (as written). */
internal enum class CommandTarget { NONE, VALUE, DATA, EXTRA, PAYLOAD }

/**
 * A command that CommandSender sends to the web player by its name, with at most one argument.
 */
internal open class BridgeCommand(
    val name: String,
    val target: CommandTarget = CommandTarget.NONE,
    val value: Any? = null,
    val data: Any? = null,
    val extra: Any? = null,
) {
    /**
     * Defaults to the empty object "{}", whatever the name or argument; a command that needs a
     * body overrides this.
     */
    open fun toPayloadJson(): String = JSONObject().toString()
}
