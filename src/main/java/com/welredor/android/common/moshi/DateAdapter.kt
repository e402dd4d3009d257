package com.welredor.android.common.moshi

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Dates are written as ISO 8601 text in UTC with milliseconds, e.g. "2024-05-01T10:15:30.250Z", as
 * the API and the query engine read them.
 */
object DateAdapter {
    /**
     * A new format per call, because SimpleDateFormat is not thread-safe and one shared instance
     * could garble concurrent results.
     */
    private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    fun toDateString(date: Date): String = format().format(date)

    @Suppress("UNUSED")
    @ToJson
    fun toJson(date: Date): String = toDateString(date)

    /**
     * Accepts only this exact pattern; any other text throws ParseException.
     */
    @Suppress("UNUSED")
    @FromJson
    fun fromJson(text: String): Date = format().parse(text)!!
}
