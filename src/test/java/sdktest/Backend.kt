package sdktest

import androidx.room.Room
import apiserver.ApiServer
import app.config.ConfigProvider
import app.event.SessionIdProvider
import app.event.UserIdAndSessionId
import app.errors.MutableValue
import app.logging.Logger
import app.network.ConnectivityStatusProvider
import app.network.ConnectivityStatusProvider.ConnectionType
import app.network.RetryErrorHandler
import app.reporting.ErrorReporter
import com.squareup.moshi.Moshi
import com.welredor.android.common.model.RequestError
import com.welredor.android.common.room.WelredorDb
import com.welredor.android.config.api.model.SdkConfiguration
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import sdk.core.createMoshi
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The workspace's query script that the server stand-in serves (stubs/apiserver/api-data.json):
 * 1, a page view was tracked; 5, the user is in the third-party segment 3001 (for "gam"); 7, a
 * score of the lookalike model m1 is above 0.5.
 */
val PROJECT: String = Json.parseToJsonElement(File("stubs/apiserver/api-data.json").readText()).jsonObject.getValue("script").toString()

/** A value kept in memory. */
class Stored<T>(private var value: T? = null) : MutableValue<T> {
    // This is null until something is stored.
    override fun getRaw() = value?.toString()
    override fun store(t: T) { value = t }
    override fun get() = value
}

/**
 * What the SDK's parts run against in the tests: the server stand-in, a real database, the SDK's
 * network stack and error handling, a configuration, the connection and the sessions.
 */
class Backend : Closeable {
    val server = ApiServer()
    val moshi: Moshi = createMoshi()
    val db: WelredorDb = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), WelredorDb::class.java).allowMainThreadQueries().build()

    /** What went to the error reporter and to the error log. */
    val errors: MutableList<String> = CopyOnWriteArrayList()

    /**
     * The interceptor reads this on OkHttp threads while the test thread writes it.
     */
    @Volatile var offline = false
    /**
     * It starts connected. Tests push NOT_CONNECTED and WIFI to simulate losing and regaining the
     * network.
     */
    val connection: BehaviorSubject<ConnectionType> = BehaviorSubject.createDefault(ConnectionType.WIFI)
    val connectivity = object : ConnectivityStatusProvider {
        // hide() keeps consumers from casting back to the subject and emitting into it.
        override fun observe() = connection.hide()
    }

    val logger: Logger = ErrorLog(errors)
    val reporter = object : ErrorReporter {
        override fun report(message: String, throwable: Throwable?) { errors += message }
    }
    /**
     * The 10 ms retry delay keeps tests that exhaust retries short.
     */
    val errorHandler = RetryErrorHandler(connectivity, moshi.adapter(RequestError::class.java), logger, reporter, retryDelayMillis = 10)

    /**
     * Only these two alias tags are allowed, so an alias such as "phone" must be left out of
     * requests.
     */
    val configs: BehaviorSubject<SdkConfiguration> = BehaviorSubject.createDefault(SdkConfiguration(allowedAliases = listOf("aaid", "email")))
    val config = object : ConfigProvider {
        override val configuration get() = configs.hide()
    }

    /**
     * There is no initial session, so session subscribers wait until a test pushes one.
     */
    val sessions: BehaviorSubject<UserIdAndSessionId> = BehaviorSubject.create()
    val sessionIds = object : SessionIdProvider {
        override fun sessionIdObservable() = sessions.hide()
        override fun onActivity() = Unit
        // Session tracking never ends on its own.
        override fun run(): Completable = Completable.never()
    }

    /**
     * When offline, every call fails as a dropped connection would, and nothing reaches the
     * server.
     */
    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        if (offline) throw IOException("offline") else chain.proceed(chain.request())
    }.build()

    /** The API interface [T] at the server's API base URL (or [baseUrl]), called through [client] (on OkHttp's threads when [async]). */
    inline fun <reified T> api(baseUrl: String = server.baseUrl, client: OkHttpClient = client(), async: Boolean = false): T = Retrofit.Builder().baseUrl(baseUrl).client(client)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .addCallAdapterFactory(if (async) RxJava2CallAdapterFactory.createAsync() else RxJava2CallAdapterFactory.create())
        .build().create(T::class.java)

    /**
     * The public inline api() cannot read the private client directly, so it goes through this
     * accessor.
     */
    fun client() = client

    private val running = CompositeDisposable()

    /**
     * A job that ends in error leaves "ended: …" in errors, so tests and failure messages show it.
     */
    fun start(vararg jobs: Completable) = jobs.forEach { running.add(it.subscribe({}, { e -> errors += "ended: $e" })) }

    /**
     * On timeout, the failure message also lists every error collected so far.
     */
    fun <T> await(what: String, value: () -> T?): T = sdktest.await(what, detail = { " (errors: $errors)" }, value = value)

    fun requests(path: String) = server.requests.filter { it.path == path }

    override fun close() {
        // Jobs are disposed first so they stop using the database and server before those close.
        running.dispose()
        db.close()
        server.close()
    }
}

/** Polls [value] until it gives a value, for up to [timeoutMs]; fails naming [what]. */
fun <T> await(what: String, timeoutMs: Long = 15_000, detail: () -> String = { "" }, value: () -> T?): T {
    // The value is polled every 50 ms and the first non-null result is returned. With the 15 s
    // default that is about 300 attempts before the AssertionError.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        value()?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("no $what${detail()}")
}

/** A logger that keeps its error messages in [errors] and drops the rest. */
class ErrorLog(private val errors: MutableList<String>) : Logger {
    override fun debug(e: Throwable?, message: () -> String) = Unit
    override fun info(e: Throwable?, message: () -> String) = Unit
    override fun warn(e: Throwable?, message: () -> String) = Unit
    /**
     * Only error messages are built, since the other levels never call their lambda.
     */
    override fun error(e: Throwable?, message: () -> String) { errors += message() }
    override fun verboseInternal(e: Throwable?, message: () -> String) = Unit
    override fun debugInternal(e: Throwable?, message: () -> String) = Unit
}
