/*
 * Debug record of an identity sent to the server, with the server's response.
 */
package debug

import java.util.Date

data class IdentityPublished(
    val tag: String,
    val alias: String,
    val priority: Int?,
    val time: Date,
    val serverResponse: ServerResponse
) : DebugAction
