/*
 * Models an expression decoded from JSON as a sealed tree: function calls with argument lists,
 * references by name, arrays and primitive leaves, all read through JsonExpressionSerializer.
 */
package interpreter

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable(with = JsonExpressionSerializer::class)
sealed interface JsonExpression {
  /**
   * On the wire, a call's name is the field c and its arguments the field i.
   */
  @Serializable
  @SerialName("com.welredor.queryengine.interpreter.QJson.FunctionCall")
  data class FunctionCall(
    @SerialName("c")
    val name: String,
    @SerialName("i")
    val arguments: List<JsonExpression>,
  ) : JsonExpression

  data class FunctionRef(val name: String) : JsonExpression

  /**
   * Each value class wraps one field, so the wrapper is usually not allocated at run time.
   */
  @JvmInline
  value class ArrayValue(val elements: List<JsonExpression>) : JsonExpression

  /**
   * Leaf values decoded from JSON primitives; numbers become DoubleValue when their text contains a
   * dot, otherwise LongValue.
   */
  sealed interface Primitive : JsonExpression {
    @JvmInline
    value class BooleanValue(val value: Boolean) : Primitive

    @JvmInline
    value class LongValue(val value: Long) : Primitive

    @JvmInline
    value class DoubleValue(val value: Double) : Primitive

    @JvmInline
    value class StringValue(val value: String) : Primitive

    object NullValue : Primitive
  }

  companion object
}
