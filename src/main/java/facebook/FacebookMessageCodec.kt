/*
 * Extends the standard Flutter codec so BoolInput can cross the channel. It is written as a type
 * byte followed by its toList form, and read back through fromList.
 */
package facebook

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

internal object FacebookMessageCodec : StandardMessageCodec() {

    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        return when (type) {
            (-128).toByte() -> {
                return (readValue(buffer) as? List<Any?>)?.let {
                    BoolInput.fromList(it)
                }
            }
            else -> super.readValueOfType(type, buffer)
        }
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is BoolInput -> {
                // For example, BoolInput(true) is written as byte 128 followed by the standard
                // encoding of listOf(true). On reading, that byte arrives as -128 because it is
                // signed.
                stream.write(128)
                writeValue(stream, value.toList())
            }
            else -> super.writeValue(stream, value)
        }
    }
}
