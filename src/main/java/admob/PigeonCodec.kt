package admob

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Custom types use tags 128 and up; unknown tags fall back to the standard codec.
 */
internal object PigeonCodec : StandardMessageCodec() {

    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        return when (type) {
            (128).toByte() -> {
                // A payload that is not a list decodes to null rather than throwing.
                return (readValue(buffer) as? List<Any?>)?.let {
                    IsLoadedResult.fromList(it)
                }
            }
            (129).toByte() -> {
                return (readValue(buffer) as? List<Any?>)?.let {
                    LoadAdInput.fromList(it)
                }
            }
            else -> super.readValueOfType(type, buffer)
        }
    }

    /**
     * Tags written here must match those read in readValueOfType, or values will not round-trip.
     */
    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is IsLoadedResult -> {
                stream.write(128)
                // The field list is written through writeValue again, so nested values use the same
                // encoding.
                writeValue(stream, value.toList())
            }
            is LoadAdInput -> {
                stream.write(129)
                writeValue(stream, value.toList())
            }
            else ->super.writeValue(stream, value)
        }
    }
}
