/*
 * Maps Maybe values to a plain JSON value or to JSON null, delegating the inner value to
 * ofAdapter.
 */
package app.json.adapters

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import functional.Absent
import functional.Maybe
import functional.Present
import functional.maybeOf
import java.io.EOFException

class OptionalAdapter<T>(
    private val ofAdapter: JsonAdapter<T>
) : JsonAdapter<Maybe<T>>() {

    override fun fromJson(reader: JsonReader): Maybe<T> {
        return try {
            maybeOf(ofAdapter.fromJson(reader))
        } catch (e: EOFException) {
            Maybe.absent()
        }
    }

    override fun toJson(writer: JsonWriter, value: Maybe<T>?) {
        // Absent and a null Maybe both write JSON null.
        when (value) {
            is Present -> ofAdapter.toJson(writer, value.value)
            is Absent -> writer.nullValue()
            else -> writer.nullValue()
        }
    }
}
