/*
 * Registers PairAdapter with Moshi for unannotated kotlin.Pair types. One adapter is resolved per
 * type argument from the same Moshi instance, so nested or custom element types are handled by
 * their own adapters.
 */
package app.json.adapters

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object PairAdapterFactory : JsonAdapter.Factory {

    override fun create(
        type: Type,
        annotations: MutableSet<out Annotation>,
        moshi: Moshi
    ): JsonAdapter<*>? {

        return when {
            // Any mismatch returns null, so Moshi falls through to its next factory.
            annotations.isNotEmpty() -> null
            type !is ParameterizedType -> null
            type.rawType != Pair::class.java -> null
            type.actualTypeArguments.size != 2 -> null
            else -> {
                val first = type.actualTypeArguments[0]
                val second = type.actualTypeArguments[1]
                val firstAdapter = moshi.adapter<Any>(first)
                val secondAdapter = moshi.adapter<Any>(second)

                PairAdapter(firstAdapter, secondAdapter)
            }
        }
    }
}
