package welredor

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

internal object WelredorCodec : StandardMessageCodec() {
  /**
   * Tag -128 matches the unsigned 128 written in writeValue; this codec reuses the tag that
   * PageTrackersCodec gives to a different type.
   */
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      (-128).toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          WelredorInitInput.fromList(it)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
    when (value) {
      is WelredorInitInput -> {
        stream.write(128)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}
