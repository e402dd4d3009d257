package client

import android.content.Context
import android.net.Uri
import app.events.EventTracker
import app.errors.UserAgentProvider
import app.platform.Platform
import app.platform.PlatformProvider
import com.welredor.android.event.api.model.ClientInfo
import context.ClientContextProvider
import java.util.UUID

/** The client that events come from. */
fun interface ClientInfoProvider {
    fun clientInfo(): ClientInfo
}

/**
 * The page shown now, as the app and the page trackers record it: each new address starts a new
 * view, with its own id, that the events tracked on it carry.
 */
class ClientInfoProviderImpl(
    private val userAgentProvider: UserAgentProvider,
    private val platformProvider: PlatformProvider,
) : ClientInfoProvider, ClientContextProvider, EventTracker {
    @Volatile private var url: Uri? = null
    @Volatile private var viewId: String? = null
    @Volatile var referrer: Uri? = null
        private set
    @Volatile var title: String? = null
        private set

    override fun clientInfo() =
        ClientInfo(url?.toString(), title, referrer?.toString(), userAgentProvider.provide(), platformProvider.provide().asString())

    override fun client() = clientInfo()

    /**
     * Null until setUrl is first called.
     */
    override fun viewId() = viewId

    override fun setUrl(uri: Uri?) {
        url = uri
        // Every call, even with the same or a null address, starts a new view with a fresh random
        // id.
        viewId = UUID.randomUUID().toString()
    }

    override fun setReferrer(uri: Uri?) {
        referrer = uri
    }

    override fun setTitle(title: String?) {
        this.title = title
    }

    /**
     * Screen names share the title field, so the latest of either wins.
     */
    override fun setScreenName(screenName: String?) = setTitle(screenName)
}

/** The SDK runs under Flutter when the app has Flutter's engine, else on plain Android. */
class PlatformInfoProvider(private val context: Context) : PlatformProvider {
    /**
     * Looked up once, on first use, then kept.
     */
    private val platform by lazy {
        // False loads the class without initialising it. A missing class makes runCatching fail,
        // which gives Android.
        if (runCatching { Class.forName("io.flutter.embedding.engine.plugins.FlutterPlugin", false, context.classLoader) }.isSuccess) Platform.Flutter
        else Platform.Android
    }

    override fun provide() = platform
}
