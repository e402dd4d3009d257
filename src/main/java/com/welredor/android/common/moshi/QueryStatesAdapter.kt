/*
 * Reads and writes QueryStates by handing the work to a Moshi adapter for a map of id to
 * QueryState. It builds the result with QueryStates.create and writes only its states map.
 */
package com.welredor.android.common.moshi

import app.query.QueryState
import app.query.QueryStates
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import com.squareup.moshi.internal.Util

/**
 * QueryStates is read and written as a plain map of query id to QueryState, with no wrapper
 * object.
 */
object QueryStatesAdapter {
    @Suppress("UNUSED")
    @FromJson
    fun fromJson(
        reader: JsonReader,
        mapOfStringQueryStateAdapter: JsonAdapter<Map<String, QueryState>>,
    ): QueryStates {
        // A JSON null here is reported as a missing "queries" property rather than producing an
        // empty set of states.
        val states = mapOfStringQueryStateAdapter.fromJson(reader) ?: throw Util.missingProperty("queries", "queries", reader)
        return QueryStates.create(states)
    }

    @Suppress("UNUSED")
    @ToJson
    fun toJson(
        writer: JsonWriter,
        value: QueryStates?,
        mapOfStringQueryStateAdapter: JsonAdapter<Map<String, QueryState>>,
    ) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Only the states map is written, so whatever fromJson reads back comes from this map
        // alone.
        mapOfStringQueryStateAdapter.toJson(writer, value.states)
    }
}
