package welredor

import fe.q_2
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

internal object WelredorCodec : q_2() {
  /**
   * Tag -128 matches the unsigned 128 written in p; this codec reuses the tag that
   * PageTrackersCodec gives to a different type.
   */
  override fun g(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      (-128).toByte() -> {
        return (f(buffer) as? List<Any?>)?.let {
          WelredorInitInput.fromList(it)
        }
      }
      else -> super.g(type, buffer)
    }
  }
override fun p(stream: ByteArrayOutputStream, value: Any?) {
    when (value) {
      is WelredorInitInput -> {
        stream.write(128)
        p(stream, value.toList())
      }
      else -> super.p(stream, value)
    }
  }
}
