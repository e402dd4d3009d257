/*
 * Supplies EitherAdapter to Moshi for unannotated Either types with two type arguments. Each
 * argument's adapter is resolved from the same Moshi instance, so nested types work.
 */
package app.json.adapters

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import functional.Either
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object EitherAdapterFactory : JsonAdapter.Factory {

    override fun create(
        type: Type,
        annotations: MutableSet<out Annotation>,
        moshi: Moshi
    ): JsonAdapter<*>? = when {
        // Returning null lets Moshi ask the next factory in its chain.
        annotations.isNotEmpty() -> null
        type !is ParameterizedType -> null
        type.rawType != Either::class.java -> null
        type.actualTypeArguments.size != 2 -> null
        else -> {
            val left = type.actualTypeArguments[0]
            val right = type.actualTypeArguments[1]
            val leftAdapter = moshi.adapter<Any>(left)
            val rightAdapter = moshi.adapter<Any>(right)

            EitherAdapter(leftAdapter, rightAdapter)
        }
    }
}
