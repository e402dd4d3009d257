/*
 * Converts SdkConfiguration.ClassificationModels between Moshi JSON and objects using the keys
 * is_enabled and debounce_ms. While reading, fromJson clears one bit of a mask for each property
 * it finds. When both properties are present, it calls the normal constructor. Otherwise it calls
 * Kotlin's default-arguments constructor with the mask, so the class's own defaults fill the
 * missing properties. That constructor is looked up by reflection once and cached in
 * constructorRef.
 */
package com.welredor.android.config.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class SdkConfiguration_ClassificationModelsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SdkConfiguration.ClassificationModels>() {
    private val options: JsonReader.Options = JsonReader.Options.of("is_enabled", "debounce_ms")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "isEnabled")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "debounceMs")

    @Volatile
    private var constructorRef: Constructor<SdkConfiguration.ClassificationModels>? = null

    override fun fromJson(reader: JsonReader): SdkConfiguration.ClassificationModels {
        // These starting values are passed on even when a key is absent; the mask then makes the
        // constructor use the declared defaults instead.
        var isEnabled = false
        var debounceMs = 0L
        // Each cleared bit marks a property that was read from the JSON
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    isEnabled =
                        booleanAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("isEnabled", "is_enabled", reader)
                    // Bit 0 stands for isEnabled and bit 1 for debounceMs.
                    mask = mask and 1.inv()
                }

                1 -> {
                    debounceMs =
                        longAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("debounceMs", "debounce_ms", reader)
                    mask = mask and 2.inv()
                }

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Starting from -1, clearing bits 0 and 1 gives -4, so this branch runs only when both
        // keys were read. With only is_enabled present, the mask is -2 and the default-arguments
        // constructor is used.
        if (mask == -4) {
            return SdkConfiguration.ClassificationModels(isEnabled, debounceMs)
        } else {
            // The volatile field publishes the looked-up constructor to other threads. Concurrent
            // first calls may each look it up before one is stored.
            val localConstructor: Constructor<SdkConfiguration.ClassificationModels> =
                this.constructorRef
                    ?: SdkConfiguration.ClassificationModels::class.java
                        .getDeclaredConstructor(
                            Boolean::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType,
                            Util.DEFAULT_CONSTRUCTOR_MARKER,
                        ).also { this.constructorRef = it }
            // The trailing null fills the marker parameter that identifies this constructor; the
            // mask selects which arguments take their defaults.
            return localConstructor.newInstance(isEnabled, debounceMs, mask, null)
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value: SdkConfiguration.ClassificationModels?,
    ) {
        // Null is rejected; wrap the adapter in nullSafe() to write nullable values.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Both properties are always written, including values that equal the class defaults.
        writer.beginObject()
        writer.name("is_enabled")
        booleanAdapter.toJson(writer, value.isEnabled)
        writer.name("debounce_ms")
        longAdapter.toJson(writer, value.debounceMs)
        writer.endObject()
    }

    override fun toString(): String =
        buildString(59) {
            append("GeneratedJsonAdapter(").append("SdkConfiguration.ClassificationModels").append(')')
        }
}
