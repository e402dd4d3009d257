package welredor

import fe.q_2
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

internal object PageTrackersCodec : q_2() {
  /**
   * Decoding must mirror p: tag -128 as a signed byte is the 128 written below.
   */
  override fun g(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      (-128).toByte() -> {
        // A payload that is not a list decodes to null rather than throwing.
        return (f(buffer) as? List<Any?>)?.let {
          CreatePageTrackerInput.fromList(it)
        }
      }
      (-127).toByte() -> {
        return (f(buffer) as? List<Any?>)?.let {
          PageTrackerIdInput.fromList(it)
        }
      }
      else -> super.g(type, buffer)
    }
  }
/**
 * Custom values are written as a tag byte followed by their field list, encoded recursively.
 */
override fun p(stream: ByteArrayOutputStream, value: Any?) {
    when (value) {
      is CreatePageTrackerInput -> {
        stream.write(128)
        p(stream, value.toList())
      }
      is PageTrackerIdInput -> {
        stream.write(129)
        p(stream, value.toList())
      }
      else -> super.p(stream, value)
    }
  }
}
