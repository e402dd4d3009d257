/*
 * Reads and writes QueryState through Moshi, using kotlinx.serialization as the main path. Reading
 * first decodes a peeked copy of the value. If that throws SerializationException, it parses the
 * same object field by field with the Moshi adapters it is given. Writing always encodes with
 * kotlinx.serialization and streams the resulting text into the writer as a raw value.
 */
package com.welredor.android.common.moshi

import app.json.commands.CrdtState
import app.query.QueryResult
import app.query.QueryState
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import com.squareup.moshi.internal.Util
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okio.buffer
import okio.source

object QueryStateAdapter {
    @Suppress("UNUSED")
    @FromJson
    fun fromJson(
        reader: JsonReader,
        stringAdapter: JsonAdapter<String>,
        mapOfStringAnyAdapter: JsonAdapter<Map<String, Any?>>,
        mapOfStringSetOfStringAdapter: JsonAdapter<Map<String, Set<String>>>,
        stateAdapter: JsonAdapter<CrdtState>,
    ): QueryState {
        try {
            // Decoding from a peeked copy leaves the reader where it was, so the fallback below
            // can still read the same object from its start.
            return Json.decodeFromString(
                QueryState.serializer(),
                reader.peekJson().nextSource().readUtf8(),
            )
                .also {
                    // After a successful decode, this consumes the value so the reader moves past
                    // it; the text it returns is not used.
                    reader.nextSource()
                }
        } catch (e: SerializationException) {
            // Checksum, result and activations are required in the fallback: each throws if it is
            // missing or explicitly null. State alone may be absent.
            var checksum: String? = null
            var result: Map<String, Any?>? = null
            var activations: Map<String, Set<String>>? = null
            var queryState = CrdtState.empty()
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.selectName(OPTIONS)) {
                    0 -> checksum =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("checksum", "checksum", reader)
                    1 ->
                        queryState =
                            // An absent state falls back to the empty initial state
                            stateAdapter.fromJson(reader)
                                ?: CrdtState.empty()

                    2 -> result = mapOfStringAnyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("result", "result", reader)
                    3 ->
                        activations =
                            mapOfStringSetOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                                "activations",
                                "activations",
                                reader,
                            )

                    -1 -> {
                        // Unknown names are skipped along with their values, so extra fields do
                        // not break the fallback parse.
                        reader.skipName()
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()
            // The result flag is the Boolean under the key "result" inside the result map. A
            // missing key or a non-Boolean value gives false, so {"result": "yes"} yields false.
            return QueryState(
                checksum = checksum ?: throw Util.missingProperty("checksum", "checksum", reader),
                state = queryState,
                result = QueryResult(result = (result ?: throw Util.missingProperty("result", "result", reader))["result"] as? Boolean ?: false),
                activations = activations ?: throw Util.missingProperty("activations", "activations", reader),
            )
        }
    }

    @Suppress("UNUSED")
    @ToJson
    fun toJson(
        writer: JsonWriter,
        value: QueryState?,
    ) {
        // Null is rejected here; nullable fields need a nullSafe() wrapper around this adapter.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        val serialised = Json.encodeToString(QueryState.serializer(), value)
        writer.value(serialised.toByteArray().inputStream().source().buffer())
    }

    /**
     * The order of these names fixes the indices 0 to 3 matched in the fallback parse.
     */
    private val OPTIONS = JsonReader.Options.of("checksum", "state", "result", "activations")
}
