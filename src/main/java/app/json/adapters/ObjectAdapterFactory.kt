package app.json.adapters

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

/**
 * Object adapter factory that writes whole-number doubles as longs.
 */
object ObjectAdapterFactory : JsonAdapter.Factory {

    override fun create(
        type: Type?,
        annotations: MutableSet<out Annotation>?,
        moshi: Moshi
    ): JsonAdapter<*>? {

        // Only the untyped Any adapter is wrapped; every other type falls through.
        if (type != Any::class.java) {
            return null
        }

        // nextAdapter skips this factory, which prevents infinite recursion into itself.
        val objectAdapter = moshi.nextAdapter<Any>(
            this,
            Any::class.java,
            annotations.orEmpty()
        )

        return DoubleAwareAdapter(objectAdapter)
    }

    class DoubleAwareAdapter(private val adapter: JsonAdapter<Any>) : JsonAdapter<Any>() {

        override fun fromJson(reader: JsonReader): Any? {
            return adapter.fromJson(reader)
        }

        override fun toJson(writer: JsonWriter, value: Any?) {

            when (value) {
                is Double -> when {
                    // Whole values such as 3.0 are written as 3; a value like 2.5 is written
                    // unchanged.
                    // A whole value beyond the Long range is written unchanged too.
                    value % 1 == 0.0 && Math.abs(value) < Long.MAX_VALUE -> writer.value(value.toLong())
                    else -> writer.value(value)
                }

                else -> adapter.toJson(writer, value)
            }
        }
    }
}
