package app.errors

import com.welredor.android.common.model.RequestError
import com.squareup.moshi.JsonAdapter
import functional.Absent
import functional.getOrElse
import functional.nonFatal
import functional.toMaybe
import retrofit2.HttpException

fun Throwable.mapHttpError(
    errorAdapter: JsonAdapter<RequestError>
): Throwable =
    if (this is HttpException) {
        // A missing body or unparseable JSON falls back to the original exception.
        this.response().toMaybe()
            .flatMap { it.errorBody().toMaybe() }
            .flatMap {
                // Non-fatal parse failures give an empty result, fatal ones are rethrown
                try {
                    errorAdapter.fromJson(it.source()).toMaybe()
                } catch (e: Throwable) {
                    // Only errors that nonFatal accepts are turned into an empty result; any others
                    // are rethrown.
                    if (!nonFatal(e)) throw e
                    Absent
                }
            }
            .map { WelredorError(this.code(), it) }
            .getOrElse { this }
    } else {
        // Non-HTTP throwables are returned unchanged.
        this
    }
