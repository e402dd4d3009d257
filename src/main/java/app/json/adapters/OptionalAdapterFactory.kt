/*
 * Registers OptionalAdapter for unannotated Maybe types with exactly one type argument, whose
 * adapter is looked up through the same Moshi instance.
 */
package app.json.adapters

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import functional.Maybe
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object OptionalAdapterFactory : JsonAdapter.Factory {

    override fun create(
        type: Type,
        annotations: MutableSet<out Annotation>,
        moshi: Moshi
    ): JsonAdapter<*>? {

        return when {
            // Null means this factory declines, and Moshi tries the next one.
            annotations.isNotEmpty() -> null
            type !is ParameterizedType -> null
            type.rawType != Maybe::class.java -> null
            type.actualTypeArguments.size != 1 -> null
            else -> moshi.adapter<Any>(type.actualTypeArguments[0]).let(::OptionalAdapter)
        }
    }
}
