package admob

import fe.q_2
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Custom types use tags 128 and up; unknown tags fall back to the standard codec.
 */
internal object PigeonCodec : q_2() {

    override fun g(type: Byte, buffer: ByteBuffer): Any? {
        return when (type) {
            (128).toByte() -> {
                // A payload that is not a list decodes to null rather than throwing.
                return (f(buffer) as? List<Any?>)?.let {
                    IsLoadedResult.fromList(it)
                }
            }
            (129).toByte() -> {
                return (f(buffer) as? List<Any?>)?.let {
                    LoadAdInput.fromList(it)
                }
            }
            else -> super.g(type, buffer)
        }
    }

    /**
     * Tags written here must match those read in g, or values will not round-trip.
     */
    override fun p(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is IsLoadedResult -> {
                stream.write(128)
                // The field list is written through p again, so nested values use the same
                // encoding.
                p(stream, value.toList())
            }
            is LoadAdInput -> {
                stream.write(129)
                p(stream, value.toList())
            }
            else ->super.p(stream, value)
        }
    }
}
