/*
 * Extends Flutter's standard codec so that the two page-tracker input types travel as a one-byte
 * tag followed by their field list.
 */
package welredor

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

internal object PageTrackersCodec : StandardMessageCodec() {
  /**
   * Decoding must mirror writeValue: tag -128 as a signed byte is the 128 written below.
   */
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    // If the tagged value is not a list, the as? cast yields null and the decoded value is null
    // rather than an input object.
    return when (type) {
      (-128).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          CreatePageTrackerInput.fromList(it)
        }
      }
      (-127).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          PageTrackerIdInput.fromList(it)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
    when (value) {
      is CreatePageTrackerInput -> {
        stream.write(128)
        writeValue(stream, value.toList())
      }
      is PageTrackerIdInput -> {
        // Tag 129 is read back as the signed byte -127.
        stream.write(129)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}
