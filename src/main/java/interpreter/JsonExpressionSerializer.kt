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
 * Decode-only: serialize always throws, so QJson can be read from JSON but never written.
 */
object JsonExpressionSerializer : KSerializer<QJson> {

  private val jsonElementSerializer = serializer<JsonElement>()
  override val descriptor = jsonElementSerializer.descriptor

  private fun fromJsonElement(element: JsonElement): QJson {
    return when (element) {
      is JsonPrimitive -> when {
        element.isString -> QJson.Literal.QString(element.content)
        // Checked after isString so a quoted "null" stays a string literal.
        element == JsonNull -> QJson.Literal.NullLiteral
        // Unquoted true/false only; a quoted "true" was already taken as QString.
        element.content == "true" || element.content == "false" -> QJson.Literal.QBoolean(element.content.toBoolean())
        // A number without a dot, such as 1e5, falls through to toLong and throws
        // NumberFormatException.
        element.content.contains('.') -> QJson.Literal.QDouble(element.content.toDouble())
        else -> QJson.Literal.QLong(element.content.toLong())
      }

      is JsonArray -> QJson.QArray(element.map { fromJsonElement(it) })
      is JsonObject -> when {
        "r" in element -> QJson.FunctionRef(element["r"]!!.jsonPrimitive.content)
        "c" in element && "i" in element -> QJson.FunctionCall(
          command = element["c"]!!.jsonPrimitive.content,
          params = element["i"]!!.jsonArray.map {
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

  override fun deserialize(decoder: Decoder): QJson =
    fromJsonElement(decoder.decodeSerializableValue(jsonElementSerializer))


  override fun serialize(encoder: Encoder, value: QJson) {
    throw IllegalStateException("Attempt to serialize QJson to JSON")
  }
}
