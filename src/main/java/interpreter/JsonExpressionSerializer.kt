/*
 * Turns JSON into a JsonExpression tree in two passes: the stock JsonElement serializer parses the
 * input, then fromJsonElement walks that element recursively. Primitives are mapped by kind and
 * arrays element by element. An object with "r" becomes a FunctionRef, and one with both "c" and
 * "i" becomes a FunctionCall. Any other object throws IllegalArgumentException.
 */
package interpreter

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer

/**
 * Decode-only: serialize always throws, so JsonExpression can be read from JSON but never written.
 */
object JsonExpressionSerializer : KSerializer<JsonExpression> {

  private val jsonElementSerializer = serializer<JsonElement>()
  /**
   * Reusing the JsonElement descriptor lets the format treat this type like any JSON element.
   */
  override val descriptor = jsonElementSerializer.descriptor

  private fun fromJsonElement(element: JsonElement): JsonExpression {
    return when (element) {
      is JsonPrimitive -> when {
        element.isString -> JsonExpression.Primitive.StringValue(element.content)
        // JsonNull is a non-string primitive whose content is "null", so it has to be matched
        // before the content checks below.
        element == JsonNull -> JsonExpression.Primitive.NullValue
        // Unquoted true/false only; a quoted "true" was already taken as StringValue.
        element.content == "true" || element.content == "false" -> JsonExpression.Primitive.BooleanValue(element.content.toBoolean())
        // A dot picks Double, so 1.5 gives DoubleValue(1.5); otherwise the text is parsed as a
        // Long, so 42 gives LongValue(42).
        element.content.contains('.') -> JsonExpression.Primitive.DoubleValue(element.content.toDouble())
        else -> JsonExpression.Primitive.LongValue(element.content.toLong())
      }

      is JsonArray -> JsonExpression.ArrayValue(element.map { fromJsonElement(it) })
      is JsonObject -> when {
        "r" in element -> JsonExpression.FunctionRef(element["r"]!!.jsonPrimitive.content)
        "c" in element && "i" in element -> JsonExpression.FunctionCall(
          name = element["c"]!!.jsonPrimitive.content,
          arguments = element["i"]!!.jsonArray.map {
            fromJsonElement(
              it,
            )
          },
        )
        else -> throw IllegalArgumentException("Cannot deserialize: $element")
      }
      else -> throw IllegalArgumentException("Cannot deserialize: $element")
    }
  }

  override fun deserialize(decoder: Decoder): JsonExpression =
    fromJsonElement(decoder.decodeSerializableValue(jsonElementSerializer))


  override fun serialize(encoder: Encoder, value: JsonExpression) {
    throw IllegalStateException("Attempt to serialize JsonExpression to JSON")
  }
}
