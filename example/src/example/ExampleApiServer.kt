package example

import android.net.Uri
import android.os.Build
import apiserver.ApiServer
import app.android.R
import app.config.CachedConfigApi
import app.config.isSupported
import app.errors.DefaultUserAgentProvider
import app.errors.PreferenceCache
import app.errors.WelredorStorageProvider
import app.network.ApiHeadersInterceptor
import app.platform.Platform
import app.platform.PlatformProvider
import app.reporting.ErrorReporter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.welredor.android.config.api.ConfigApi
import com.welredor.android.config.api.model.SdkConfiguration
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

/** The analytics API server stand-in, started once, at the port that the app's base URL setting names. */
object ExampleApiServer {
    val server: ApiServer by lazy {
        ApiServer(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.welredor_api_base_url)).port)
    }

    /**
     * What `{"state": "welredor-config"}` prints: the configuration fetched from the CDN setting's
     * address through the SDK's stack (cached in its store), whether the SDK may run here, and the
     * requests the server got.
     */
    fun configuration(): String {
        val app = RuntimeEnvironment.getApplication()
        server
        val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
        val platform = PlatformProvider { Platform.Flutter }
        val client = OkHttpClient.Builder()
            .addInterceptor(ApiHeadersInterceptor(DefaultUserAgentProvider(platform), platform, "example-key", app.packageName))
            .build()
        val api = Retrofit.Builder().baseUrl(app.getString(R.string.welredor_cdn_base_url)).client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build().create(ConfigApi::class.java)
        val reporter = object : ErrorReporter {
            override fun report(message: String, throwable: Throwable?) = println("!! $message: $throwable")
        }
        val store = WelredorStorageProvider(PreferenceCache("configs", app, moshi), moshi, reporter)
            .createStore<SdkConfiguration>(SdkConfiguration::class.java)
        val config = CachedConfigApi(api, store).getConfiguration("example-workspace").blockingGet()
        val supported = isSupported(Build.MANUFACTURER, Build.VERSION.RELEASE, app.packageName, "1.0", "1.9.0", config)
        return "allowedAliases=${config.allowedAliases} disabledSdkVersions=${config.disabledSdkVersions} " +
            "supported=$supported cached=${store.getRaw("example-workspace") != null} " +
            "requests=${server.requests.map { "${it.method} ${it.path} X-API-Key=${it.headers["X-api-key"]}" }}"
    }

    /**
     * What `{"state": "welredor-events"}` prints: the page events that the server got, one a line,
     * with their user, session, view and properties (the SDK's client data left out).
     */
    fun events(): String = server.posted("/api/events").flatMap { it as List<*> }.map { it as Map<*, *> }
        .filter { (it["name"] as String).startsWith("Pageview") }
        .sortedBy { it["eventTime"] as String }
        .joinToString("\n", prefix = "\n") { event ->
            "  ${event["name"]} user=${(event["userId"] as String).take(8)} session=${(event["sessionId"] as String).take(8)} " +
                "view=${(event["viewId"] as String?)?.take(8)} properties=${(event["properties"] as Map<*, *>).filterKeys { it != "client" }}"
        }
}
