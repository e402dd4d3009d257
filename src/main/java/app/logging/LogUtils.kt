/*
 * Writes strings to the Android log, splitting long ones into pieces, and renders throwables as
 * stack-trace text for AndroidLogger.
 */
package app.logging

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter

object LogUtils {

    private const val CHUNK_SIZE: Int = 4000

    fun stackTraceOf(e: Throwable) =
        stackTraceToString(e)

    fun printMessage(tag: String, level: Int, message: String?): Unit =
        printChunked(tag, level, message)

    private fun stackTraceToString(e: Throwable): String {
        val w = StringWriter(256)
        val pw = PrintWriter(w, false)
        e.printStackTrace(pw)
        pw.flush()
        return w.toString()
    }

    // Long messages are split by line and then into pieces of at most CHUNK_SIZE characters.
    private fun printChunked(tag: String, level: Int, message: String?) {
        // A null message throws here; a message shorter than CHUNK_SIZE, such as 3999 characters,
        // goes out in one call.
        if (message!!.length < CHUNK_SIZE) {
            // ASSERT priority is sent through Log.wtf rather than Log.println.
            if (level == Log.ASSERT) {
                Log.wtf(tag, message)
            } else {
                Log.println(level, tag, message)
            }
            return
        }
        // Each line is logged separately, including empty ones, and a single 9000-character line
        // yields pieces of 4000, 4000 and 1000.
        for (part in message.lineSequence().flatMap { m ->
            m.chunkedSequence(CHUNK_SIZE)
        }) {
            if (level == Log.ASSERT) {
                Log.wtf(tag, part)
            } else {
                Log.println(level, tag, part)
            }
        }
    }
}
