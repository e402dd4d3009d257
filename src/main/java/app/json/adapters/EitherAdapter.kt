/*
 * Decodes and encodes Either values by trying two delegate adapters on the same JSON value.
 * Decoding tries the right adapter first and falls back to the left one, while encoding picks the
 * adapter that matches the Either side. EitherAdapterFactory builds it from the two type
 * arguments.
 */
package app.json.adapters

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import functional.Either
import functional.nonFatal

class EitherAdapter<L : Any, R : Any>(
    private val leftAdapter: JsonAdapter<L>,
    private val rightAdapter: JsonAdapter<R>
) : JsonAdapter<Either<L, R>>() {

    override fun fromJson(reader: JsonReader): Either<L, R> {
        // The whole value is buffered as a tree so that both adapters can parse it, since a
        // streaming read can only be consumed once.
        val jsonValue = reader.readJsonValue()

        // Fatal throwables are rethrown, the rest become a Left
        val right: Either<Throwable, R?> = try {
            Either.right(rightAdapter.fromJsonValue(jsonValue))
        } catch (e: Throwable) {
            if (!nonFatal(e)) throw e
            Either.left(e)
        }

        // Input that both adapters accept always becomes a Right. If the right adapter returns
        // null for a JSON null, requireNotNull fails here and the left adapter is never tried.
        return when (right) {
            is Either.Right ->
                Either.right(requireNotNull(right.value) { "Right value is null" })
            is Either.Left -> {
                val left: Either<Throwable, L?> = try {
                    Either.right(leftAdapter.fromJsonValue(jsonValue))
                } catch (e: Throwable) {
                    if (!nonFatal(e)) throw e
                    Either.left(e)
                }

                when (left) {
                    is Either.Right ->
                        Either.left(requireNotNull(left.value) { "Left value is null" })
                    is Either.Left -> throw IllegalArgumentException(
                        """
                                            |Unable to parse either: 
                                            |Right - ${right.value.localizedMessage}, 
                                            |Left - ${left.value.localizedMessage}
                                            """.trimMargin()
                    )
                }
            }
        }
    }

    /**
     * A null Either is written as JSON null.
     */
    override fun toJson(writer: JsonWriter, value: Either<L, R>?) {
        when (value) {
            is Either.Right -> rightAdapter.toJson(writer, value.value)
            is Either.Left -> leftAdapter.toJson(writer, value.value)
            else -> writer.nullValue()
        }
    }
}
