/*
 * A throwable whose message reports the HTTP status code and the parsed request error.
 */
package app.errors

import com.welredor.android.common.model.RequestError

internal class WelredorError(
    private val code: Int,
    private val error: RequestError
) : Throwable() {
    override fun getLocalizedMessage(): String = "Welredor error - code: $code, error: $error"
}
