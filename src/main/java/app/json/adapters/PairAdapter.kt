/*
 * Converts a Kotlin Pair to and from a two-element JSON array, so Pair("a", 1) is written as
 * ["a",1]. Each slot uses its own adapter.
 */
package app.json.adapters

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

class PairAdapter<L : Any, R : Any>(
    private val firstAdapter: JsonAdapter<L>,
    private val secondAdapter: JsonAdapter<R>
) : JsonAdapter<Pair<L, R>>() {

    override fun fromJson(reader: JsonReader): Pair<L, R> {
        reader.beginArray()
        // Elements are read in order, and a JSON null in either slot is rejected because both
        // types are non-null.
        val first = firstAdapter.fromJson(reader)
            ?: throw IllegalArgumentException("first is null")
        val second = secondAdapter.fromJson(reader)
            ?: throw IllegalArgumentException("second is null")

        // Checking before endArray gives a pair-specific message for arrays such as [1,2,3].
        if (reader.hasNext()) {
            throw IllegalArgumentException("Json Pair contains more than 2 elements")
        }
        reader.endArray()

        return (first to second)
    }

    override fun toJson(writer: JsonWriter, value: Pair<L, R>?) {
        when (value) {
            null -> writer.nullValue()
            else -> {
                writer.beginArray()
                firstAdapter.toJson(writer, value.first)
                secondAdapter.toJson(writer, value.second)
                writer.endArray()
            }
        }
    }
}
