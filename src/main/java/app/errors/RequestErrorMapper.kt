package app.errors

import ah.d
import ah.k
import com.welredor.android.common.model.RequestError
import com.squareup.moshi.JsonAdapter
import e3.a
import e3.a_2
import e3.c
import retrofit2.HttpException

fun Throwable.mapHttpError(
    errorAdapter: JsonAdapter<RequestError>
): Throwable =
    if (this is HttpException) {
        // A missing body or unparseable JSON falls back to the original exception.
        this.response().c()
            .b { it.errorBody().c() }
            .b {
                // Non-fatal parse failures give an empty result, fatal ones are rethrown
                val parsed = try {
                    a_2.d(errorAdapter.fromJson(it.byteStream().k().d()))
                } catch (e: Throwable) {
                    // Only errors that a() accepts are turned into an empty result; any others are
                    // rethrown.
                    if (!a(e)) throw e
                    a_2.c(e)
                }
                parsed.b()
            }
            .b { it.c() }
            .d { WelredorError(this.code(), it) }
            .a { this }
    } else {
        // Non-HTTP throwables are returned unchanged.
        this
    }
