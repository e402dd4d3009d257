/*
 * Reads and writes CrdtState through Moshi by handing the raw JSON text to kotlinx.serialization
 * with CrdtStateSerializer, in both directions.
 */
package com.welredor.android.common.moshi

import app.json.commands.CrdtState
import app.json.commands.CrdtStateSerializer
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import kotlinx.serialization.json.Json
import okio.buffer
import okio.source

object CRDTStateAdapter {
    @Suppress("UNUSED")
    @FromJson
    fun fromJson(reader: JsonReader): CrdtState {
        return Json.decodeFromString(CrdtStateSerializer, reader.nextSource().readUtf8())
    }

    @Suppress("UNUSED")
    @ToJson
    fun toJson(writer: JsonWriter, value: CrdtState?) {
        // A null value is written as the empty state, so this adapter never emits JSON null.
        val serialised = Json.encodeToString(CrdtStateSerializer, value ?: CrdtState.empty())
        writer.value(serialised.toByteArray().inputStream().source().buffer())
    }
}
