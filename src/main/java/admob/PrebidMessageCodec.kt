/*
 * Extends Flutter's standard codec with the three Prebid input classes. writeValue puts a type
 * byte before an input's list form, and readValueOfType turns that byte back into the input by
 * reading the list. Both directions must use the same byte for each class.
 */
package admob

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

internal object PrebidMessageCodec : StandardMessageCodec() {

    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        // A value after a known type byte that is not a list reads as null.
        return when (type) {
            // Type bytes 128 to 130 mark the Prebid inputs, in the order of their names.
            128.toByte() -> (readValue(buffer) as? List<Any?>)?.let { SetAccountIdInput.fromList(it) }
            129.toByte() -> (readValue(buffer) as? List<Any?>)?.let { SetCustomPrebidServerUrlInput.fromList(it) }
            130.toByte() -> (readValue(buffer) as? List<Any?>)?.let { SetTimeoutMillisInput.fromList(it) }
            else -> super.readValueOfType(type, buffer)
        }
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        val res = when (value) {
            is SetAccountIdInput -> {
                stream.write(128)
                value.toList()
            }
            is SetCustomPrebidServerUrlInput -> {
                stream.write(129)
                value.toList()
            }
            is SetTimeoutMillisInput -> {
                stream.write(130)
                value.toList()
            }
            else -> return super.writeValue(stream, value)
        }
        // The input's list is written with the standard encoding right after its type byte.
        writeValue(stream, res)
    }
}
