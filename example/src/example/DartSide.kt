package example

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.common.StandardMethodCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject

/** A Pigeon class as Dart writes it: its type byte, then its fields as a list. */
data class PigeonValue(val type: Int, val fields: List<Any?>)

/** Dart's codec: the standard one, with any type byte from 128 up read and written as a [PigeonValue]. */
object DartCodec : StandardMessageCodec() {
    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        if (value is PigeonValue) {
            // The type byte goes first and the fields follow as an ordinary list, so
            // readValueOfType can read them back with readValue.
            stream.write(value.type)
            writeValue(stream, value.fields)
        } else {
            super.writeValue(stream, value)
        }
    }

    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        // Byte is signed, so masking is needed to compare against 128; a type byte of -128 becomes
        // tag 128.
        val tag = type.toInt() and 0xff
        // Tags below 128 are the standard codec's own types and stay with the superclass.
        return if (tag >= 128) PigeonValue(tag, readValue(buffer) as List<Any?>) else super.readValueOfType(type, buffer)
    }
}

/** What a method call to native answered. */
sealed class MethodResult {
    data class Success(val value: Any?) : MethodResult()
    data class Error(val code: String?, val message: String?, val details: Any?) : MethodResult()
    object NotImplemented : MethodResult()
}

/** A reply that arrives now or later. */
class Pending<T> {
    /**
     * A reply may be null, so arrived, not value, tells whether any reply came.
     */
    var arrived = false
        private set
    var value: T? = null
        private set

    fun complete(value: T?) {
        this.value = value
        arrived = true
    }
}

/**
 * The Dart side of the example: it sends messages and method calls to native code, prints what
 * native code sends to it, and answers those calls as [answer] told it.
 */
class DartSide(private val out: (String) -> Unit = ::println) : ExampleEngine.Dart {
    lateinit var engine: ExampleEngine
    private val methodCodec = StandardMethodCodec(DartCodec)
    private val answers = mutableMapOf<Pair<String, String?>, Any?>()

    /** Every native-to-Dart message, in order: the channel and the decoded message or method call. */
    val received = mutableListOf<Pair<String, Any?>>()

    /** Exceptions that escaped a native handler. */
    val uncaught = mutableListOf<Exception>()

    /** The reply to later native-to-Dart calls of [method] on [channel] (null method: plain messages). */
    fun answer(channel: String, method: String?, result: Any?) {
        answers[channel to method] = result
    }

    override fun onMessage(channel: String, message: ByteBuffer?, reply: BinaryMessenger.BinaryReply?) {
        // A message that does not decode as a method call is treated as a plain message; a null
        // message never counts as a call.
        val call = message?.let(::methodCallOrNull)
        if (call != null) {
            out("-> $channel ${call.method} ${show(call.arguments)}")
            received += channel to call
            // A method with no answer set gets a success envelope holding null.
            reply?.reply(methodCodec.encodeSuccessEnvelope(answers[channel to call.method]))
        } else {
            val value = DartCodec.decodeMessage(message)
            out("-> $channel ${show(value)}")
            received += channel to value
            // A Pigeon Flutter API answers a void call with an empty list.
            reply?.reply(DartCodec.encodeMessage(answers[channel to null] ?: emptyList<Any?>()))
        }
    }

    /**
     * decodeMethodCall throws on a message that is not a method call, so the exception means it is
     * a plain message rather than a failure.
     */
    private fun methodCallOrNull(message: ByteBuffer): MethodCall? =
        try {
            methodCodec.decodeMethodCall(message)
        } catch (e: RuntimeException) {
            null
        }

    /** A message on a BasicMessageChannel; the reply is null when no handler answered. */
    fun send(channel: String, message: Any?): Pending<Any?> {
        val pending = Pending<Any?>()
        engine.sendToNative(channel, DartCodec.encodeMessage(message), ::reportUncaught) {
            pending.complete(DartCodec.decodeMessage(it))
            // A null reply means no handler answered or the native handler threw.
            out("<- $channel ${if (it == null) "no reply (an error on the Dart side)" else show(pending.value)}")
        }
        return pending
    }

    /** A call on a MethodChannel. */
    fun invoke(channel: String, method: String, arguments: Any?): Pending<MethodResult> {
        val pending = Pending<MethodResult>()
        engine.sendToNative(channel, methodCodec.encodeMethodCall(MethodCall(method, arguments)), ::reportUncaught) {
            // An empty reply, from no handler or from a handler that threw, reads as not
            // implemented, as a MethodChannel takes it.
            val result = if (it == null) {
                MethodResult.NotImplemented
            } else {
                // decodeEnvelope throws FlutterException for an error envelope; its code, message
                // and details become the Error.
                try {
                    MethodResult.Success(methodCodec.decodeEnvelope(it))
                } catch (e: FlutterException) {
                    MethodResult.Error(e.code, e.message, e.details)
                }
            }
            pending.complete(result)
            out("<- $channel $method ${show(result)}")
        }
        return pending
    }

    private fun reportUncaught(e: Exception) {
        uncaught += e
        out("!! uncaught exception in a native handler: $e")
    }

    companion object {
        /** Reads a script value: JSON, with {"$type": T, "fields": [...]} for a Pigeon class. */
        fun fromJson(json: Any?): Any? = when (json) {
            // org.json marks a JSON null with JSONObject.NULL, not a Kotlin null, so both must map
            // to null.
            null, JSONObject.NULL -> null
            is JSONObject ->
                if (json.has("\$type")) {
                    // The dollar sign is escaped so Kotlin does not read it as a template; fields
                    // must be a JSON array.
                    PigeonValue(json.getInt("\$type"), fromJson(json.getJSONArray("fields")) as List<Any?>)
                } else {
                    json.keys().asSequence().associateWith { fromJson(json.get(it)) }
                }
            is JSONArray -> (0 until json.length()).map { fromJson(json.get(it)) }
            else -> json
        }

        /** Prints a value the way the script writes it. */
        fun show(value: Any?): String = when (value) {
            null -> "null"
            is String -> JSONObject.quote(value)
            is PigeonValue -> "{\"\$type\": ${value.type}, \"fields\": ${show(value.fields)}}"
            is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${show(it.key.toString())}: ${show(it.value)}" }
            is ByteArray -> value.toList().toString()
            is IntArray -> value.toList().toString()
            is LongArray -> value.toList().toString()
            is DoubleArray -> value.toList().toString()
            is MethodCall -> "${value.method} ${show(value.arguments)}"
            is MethodResult.Success -> "success ${show(value.value)}"
            is MethodResult.Error -> "error ${show(value.code)} ${show(value.message)} ${show(value.details)}"
            is MethodResult.NotImplemented -> "not implemented"
            else -> value.toString()
        }
    }
}
