/*
 * Converts ClmSegmentationResponse to and from a JSON object with "cohorts", "gam" and "xandrSsp"
 * keys, which all hold string lists. fromJson matches each name against the options table and
 * decodes every recognised value with one shared list adapter. Unknown keys are skipped. All three
 * fields are required. A JSON null throws at once, and a missing key throws after endObject.
 * toJson writes the three keys in a fixed order.
 */
package com.welredor.android.classificationmodels.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * Moshi JSON adapter for [ClmSegmentationResponse].
 */
class ClmSegmentationResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ClmSegmentationResponse>() {
    /**
     * Indices follow this order: 0 is cohorts, 1 is gam, 2 is xandrSsp, and -1 means the name
     * matched none of them.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("cohorts", "gam", "xandrSsp")

    /**
     * All three fields share this one adapter because they have the same List<String> type. The
     * "cohorts" argument is only the field name Moshi passes along when looking the adapter up.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(), "cohorts"
    )

    override fun toString(): String {
        // The capacity 45 matches the result exactly: 21 characters for "GeneratedJsonAdapter(",
        // 23 for the class name and 1 for the closing parenthesis.
        return buildString(45) {
            append("GeneratedJsonAdapter(").append("ClmSegmentationResponse").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): ClmSegmentationResponse {
        return reader.run {
            beginObject()
            var cohorts: List<String>? = null
            var gam: List<String>? = null
            var xandrSsp: List<String>? = null
            while (hasNext()) {
                when (selectName(options)) {
                    -1 -> {
                        // Skipping the name and then the value lets newer server fields pass
                        // without breaking parsing.
                        skipName()
                        skipValue()
                    }

                    0 -> {
                        // An explicit null, such as "cohorts": null, fails right here instead of
                        // being stored as an empty list.
                        cohorts = listOfStringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "cohorts", "cohorts",
                                reader
                            )
                    }

                    1 -> {
                        gam = listOfStringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "gam", "gam",
                                reader
                            )
                    }

                    2 -> {
                        xandrSsp = listOfStringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "xandrSsp", "xandrSsp",
                                reader
                            )
                    }
                }
            }
            endObject()
            // Each field is checked for absence separately. {"cohorts":[],"gam":[]} therefore
            // fails on xandrSsp only, after the object has been read.
            ClmSegmentationResponse(
                cohorts = cohorts ?: throw Util.missingProperty(
                    "cohorts", "cohorts",
                    reader
                ),
                gam = gam ?: throw Util.missingProperty("gam", "gam", reader),
                xandrSsp = xandrSsp ?: throw Util.missingProperty(
                    "xandrSsp", "xandrSsp",
                    reader
                )
            )
        }
    }

    override fun toJson(writer: JsonWriter, response: ClmSegmentationResponse?) {
        // Refuses null input rather than writing a JSON null for the whole value.
        if (response == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        } else {
            writer.run {
                // An empty list is written as [], so a round trip keeps all three keys present.
                beginObject()
                name("cohorts")
                listOfStringAdapter.toJson(writer, response.cohorts)
                name("gam")
                listOfStringAdapter.toJson(writer, response.gam)
                name("xandrSsp")
                listOfStringAdapter.toJson(writer, response.xandrSsp)
                endObject()
            }
        }
    }
}
