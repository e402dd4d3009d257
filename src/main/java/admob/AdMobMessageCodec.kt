/*
 * Extends Flutter's standard message codec so that three message classes travel as tagged lists.
 * Writing emits a type byte, then the object's toList() encoded as an ordinary list. Reading maps
 * that byte back to the matching fromList(). Any other value or type byte falls through to the
 * standard codec unchanged.
 */
package admob

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

internal object AdMobMessageCodec : StandardMessageCodec() {

    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        return when (type) {
            // If the value after a known tag is not a list, the safe cast yields null instead of
            // throwing.
            128.toByte() -> {
                (readValue(buffer) as? List<Any?>)?.let {
                    AdaptiveBannerAdSizeInput.fromList(it)
                }
            }

            129.toByte() -> {
                (readValue(buffer) as? List<Any?>)?.let {
                    SetTestDeviceIdsInput.fromList(it)
                }
            }

            130.toByte() -> {
                (readValue(buffer) as? List<Any?>)?.let { SizeResult.fromList(it) }
            }

            else -> super.readValueOfType(type, buffer)
        }
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        val res = when (value) {
            is AdaptiveBannerAdSizeInput -> {
                stream.write(128)
                value.toList()
            }

            is SetTestDeviceIdsInput -> {
                stream.write(129)
                value.toList()
            }

            is SizeResult -> {
                stream.write(130)
                value.toList()
            }

            else -> {
                super.writeValue(stream, value)
                return
            }
        }
        writeValue(stream, res)
    }
}
