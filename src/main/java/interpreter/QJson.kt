package interpreter

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable(with = JsonExpressionSerializer::class)
sealed interface QJson {
  /**
   * Field names "c" and "i" match the keys the custom serializer checks for.
   */
  @Serializable
  @SerialName("com.welredor.queryengine.interpreter.QJson.FunctionCall")
  data class FunctionCall(
    @SerialName("c")
    val command: String,
    @SerialName("i")
    val params: List<QJson>,
  ) : QJson

  /**
   * Decoded from an object carrying "r"; holds only the command name, with no parameters.
   */
  data class FunctionRef(val command: String) : QJson

  @JvmInline
  value class QArray(val value: List<QJson>) : QJson

  /**
   * Leaf values decoded from JSON primitives; numbers become QDouble when their text contains a
   * dot, otherwise QLong.
   */
  sealed interface Literal : QJson {
    @JvmInline
    value class QBoolean(val value: Boolean) : Literal

    @JvmInline
    value class QLong(val value: Long) : Literal

    @JvmInline
    value class QDouble(val value: Double) : Literal

    @JvmInline
    value class QString(val value: String) : Literal

    object NullLiteral : Literal
  }

  companion object
}
