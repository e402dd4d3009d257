package app.network

import sdktest.ErrorLog
import apiserver.ApiServer
import app.errors.DefaultUserAgentProvider
import app.errors.WelredorError
import app.platform.Platform
import app.platform.PlatformProvider
import app.reporting.ErrorReporter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.welredor.android.common.model.RequestError
import com.welredor.android.event.api.EventApi
import io.reactivex.Observable
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import java.io.IOException

class ApiCallTest {
    private val server = ApiServer()
    private val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
    private val platform = PlatformProvider { Platform.Flutter }
    private var now = 5000L
    private val reported = mutableListOf<Pair<String, Throwable?>>()
    private val logged = mutableListOf<String>()

    private val logger = ErrorLog(logged)
    private val handler = RetryErrorHandler(
        object : ConnectivityStatusProvider {
            override fun observe() = Observable.just(ConnectivityStatusProvider.ConnectionType.WIFI)
        },
        moshi.adapter(RequestError::class.java),
        logger,
        object : ErrorReporter {
            override fun report(message: String, throwable: Throwable?) {
                reported.add(message to throwable)
            }
        },
        retryDelayMillis = 10,
    )
    private val api = Retrofit.Builder().baseUrl(server.baseUrl)
        .client(
            OkHttpClient.Builder()
                .addInterceptor(JitterCheckInterceptor(lazy { 2000L }) { now })
                .addInterceptor(ApiHeadersInterceptor(DefaultUserAgentProvider(platform), platform, "key-1", "com.app"))
                .build()
        )
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build().create(EventApi::class.java)

    @After
    fun stop() = server.close()

    private fun geo() = api.getGeoInformation().compose(handler.retryWhenConnected())

    @Test
    fun aCallCarriesTheHeadersAndIsRetriedAfterAServerError() {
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
        assertEquals("fetching geo", reported.single().first)
        assertTrue(reported.single().second is WelredorError)
        assertEquals("Welredor error - code: 404, error: RequestError(code=404, message=failure)", logged.single())
    }

    @Test
    fun retriesStopAfterTheLimitAndNoCallLeavesBeforeTheJitterEnd() {
        server.fail("/api/geo", 500, times = 4)
        geo().test().await().assertError(HttpException::class.java)
        assertEquals(4, server.requests.size)

        now = 1000L
        api.getGeoInformation().test().await().assertError(IOException::class.java)
        assertEquals(4, server.requests.size)
    }
}
