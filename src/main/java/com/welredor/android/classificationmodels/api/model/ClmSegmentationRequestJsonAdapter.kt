/*
 * Converts ClmSegmentationRequest to and from a JSON object with "userId" and "userCohorts" keys.
 * The string and integer-list adapters are fetched once from Moshi in the constructor, and
 * fromJson hands each matched value to one of them. Both fields are required. A JSON null throws
 * as soon as it is read, while an absent key throws only after the whole object has been consumed.
 */
package com.welredor.android.classificationmodels.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * Moshi JSON adapter for [ClmSegmentationRequest].
 */
class ClmSegmentationRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ClmSegmentationRequest>() {
    /**
     * The order here fixes what selectName returns: 0 for userId, 1 for userCohorts and -1 for any
     * other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("userId", "userCohorts")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(),
        "userId"
    )

    /**
     * javaObjectType gives java.lang.Integer, because a List's element type has to be a boxed
     * class.
     */
    private val listOfIntAdapter: JsonAdapter<List<Int>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, Int::class.javaObjectType),
            emptySet(), "userCohorts"
        )

    override fun toString(): String {
        // The capacity 44 is the exact result length: "GeneratedJsonAdapter(" has 21 characters,
        // the class name 22 and the closing parenthesis 1.
        return buildString(44) {
            append("GeneratedJsonAdapter(").append("ClmSegmentationRequest").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): ClmSegmentationRequest {
        return reader.run {
            beginObject()
            var userId: String? = null
            var userCohorts: List<Int>? = null
            while (hasNext()) {
                when (selectName(options)) {
                    -1 -> {
                        // Drops both the unknown name and its whole value, however deeply nested,
                        // so extra keys are ignored.
                        skipName()
                        skipValue()
                    }

                    0 -> {
                        // If a key appears twice, it is read again and the later value replaces
                        // the earlier one.
                        userId = stringAdapter.fromJson(reader)
                        if (userId == null) {
                            throw Util.unexpectedNull(
                                "userId", "userId",
                                reader
                            )
                        }
                    }

                    1 -> {
                        userCohorts = listOfIntAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "userCohorts", "userCohorts",
                                reader
                            )
                    }
                }
            }
            endObject()
            // Missing keys are caught only here. For example, {"userId":"u"} parses the loop
            // without error and then fails because userCohorts is missing.
            ClmSegmentationRequest(
                userId = userId ?: throw Util.missingProperty(
                    "userId", "userId",
                    reader
                ),
                userCohorts = userCohorts ?: throw Util.missingProperty(
                    "userCohorts", "userCohorts",
                    reader
                )
            )
        }
    }

    override fun toJson(writer: JsonWriter, request: ClmSegmentationRequest?) {
        if (request == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        } else {
            writer.run {
                // Keys are always written in the same order, userId then userCohorts, whatever
                // order they were read in.
                beginObject()
                name("userId")
                stringAdapter.toJson(writer, request.userId)
                name("userCohorts")
                listOfIntAdapter.toJson(writer, request.userCohorts)
                endObject()
            }
        }
    }
}
