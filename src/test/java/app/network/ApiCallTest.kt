/*
 * Sends the event API's geo call through an OkHttp client with a jitter check and header
 * interceptors, against a backend whose server can fail a path a set number of times. Tests count
 * the requests that reached the server and check the headers and the logged errors. The jitter
 * check reads its clock from the mutable `now`, so a test can move that clock between calls.
 */
package app.network

import app.errors.DefaultUserAgentProvider
import app.platform.Platform
import app.platform.PlatformProvider
import com.welredor.android.event.api.EventApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import sdktest.Backend
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ApiCallTest {
    private val backend = Backend()
    private val server = backend.server
    private val platform = PlatformProvider { Platform.Flutter }
    /**
     * Past the 2000 ms jitter end, so calls may leave.
     */
    private var now = 5000L
    private val handler = backend.errorHandler
    private val api = backend.api<EventApi>(client = backend.client().newBuilder()
        .addInterceptor(JitterCheckInterceptor(lazy { 2000L }) { now })
        .addInterceptor(ApiHeadersInterceptor(DefaultUserAgentProvider(platform), platform, "key-1", "com.app"))
        .build())

    @After
    fun stop() = backend.close()

    private fun geo() = api.getGeoInformation().compose(handler.retryWhenConnected())

    @Test
    fun aCallCarriesTheHeadersAndIsRetriedAfterAServerError() {
        // Two 503 answers then a success make three requests, and the last of them carries the
        // headers checked below.
        server.fail("/api/geo", 503, times = 2)
        assertEquals("London", geo().blockingGet().city)
        assertEquals(3, server.requests.size)
        val headers = server.requests.last().headers
        assertEquals("key-1", headers["X-api-key"])
        assertEquals("flutter", headers["X-platform"])
        assertEquals("com.app", headers["X-application-id"])
        assertEquals("1.9.0 (50)", headers["X-version"])
        assertTrue(headers.getValue("User-agent").startsWith("Flutter: "))
    }

    @Test
    fun aClientErrorIsNotRetriedAndIsReportedWithItsBody() {
        server.fail("/api/geo", 404)
        geo().compose(handler.singleErrorHandler(true) { "fetching geo" }).test().await()
            .assertError(HttpException::class.java)
        assertEquals(1, server.requests.size)
        // logged with the error body that the server sent, and reported
        assertEquals(listOf("Welredor error - code: 404, error: RequestError(code=404, message=failure)", "fetching geo"), backend.errors)
    }

    @Test
    fun retriesStopAfterTheLimitAndNoCallLeavesBeforeTheJitterEnd() {
        server.fail("/api/geo", 500, times = 4)
        geo().test().await().assertError(HttpException::class.java)
        // The first call and three retries all fail, and no fifth request is made.
        assertEquals(4, server.requests.size)

        // Before the 2000 ms jitter end, the interceptor fails the call with an IOException, so it
        // never reaches the server.
        now = 1000L
        api.getGeoInformation().test().await().assertError(IOException::class.java)
        assertEquals(4, server.requests.size)
    }
}
