package app.config

import app.logging.Logger
import app.network.NetworkErrorHandler
import com.welredor.android.config.api.model.SdkConfiguration
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Gives the workspace's configuration to the SDK: [syncConfiguration] fetches it (the stored copy
 * when the CDN cannot be reached) and hands it to the observers of [configuration].
 */
internal class ConfigProviderImpl(
    private val workspaceId: String,
    private val configApi: CachedConfigApi,
    private val logger: Logger,
    private val networkErrorHandler: NetworkErrorHandler,
) : ConfigProvider {
    /**
     * Replays the latest configuration to each new observer, so a late subscriber still gets one.
     */
    private val subject = BehaviorSubject.create<SdkConfiguration>()

    /**
     * Skips a fetched configuration equal to the previous one, so observers see only real changes.
     */
    override val configuration: Observable<SdkConfiguration> = subject.distinctUntilChanged()

    fun syncConfiguration(): Completable = configApi.getConfiguration(workspaceId)
        .compose(networkErrorHandler.retryWhenConnected())
        .compose(networkErrorHandler.singleErrorHandler(true) { "Error fetching the configuration" })
        .doOnSuccess {
            logger.debug { "Configuration: $it" }
            subject.onNext(it)
        }
        .ignoreElement()

    /** Drops the stored copy, so that only a fetched configuration is used from now on. */
    fun clearCache() = configApi.clearConfiguration(workspaceId)
}
