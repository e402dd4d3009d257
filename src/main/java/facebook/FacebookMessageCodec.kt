package facebook

import fe.q_2
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

internal object FacebookMessageCodec : q_2() {

    /**
     * Type byte -128 is the same tag as the 128 written below, read back as a signed byte.
     */
    override fun g(type: Byte, buffer: ByteBuffer): Any? {
        return when (type) {
            (-128).toByte() -> {
                // A payload that is not a list decodes to null rather than throwing.
                return (f(buffer) as? List<Any?>)?.let {
                    BoolInput.fromList(it)
                }
            }
            else -> super.g(type, buffer)
        }
    }

    override fun p(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is BoolInput -> {
                // Tag 128 marks BoolInput; its fields follow encoded as a list.
                stream.write(128)
                p(stream, value.toList())
            }
            else -> super.p(stream, value)
        }
    }
}
