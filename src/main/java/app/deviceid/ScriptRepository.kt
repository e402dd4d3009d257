package app.deviceid

import app.errors.MutableValue
import app.config.ConfigProvider
import arrow.core.None
import arrow.core.Some
import arrow.core.getOrElse
import arrow.core.toOption
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import app.network.NetworkErrorHandler
import java.util.concurrent.TimeUnit

/**
 * Fetches the script for a workspace from the network and stores it in the repository so it can be read on startup.
 *  - the script is fetched again periodically, at the interval given by the sdk configuration
 *  - if fetching a new copy from the network fails, fallback to whatever was last successfully fetched
 *
 * This class exposes a flow of that script's content.
 */
class ScriptRepository(
    private val workspaceId: String,
    private val repository: MutableValue<String?>,
    private val configProvider: ConfigProvider,
    private val networkErrorHandler: NetworkErrorHandler,
    private val endpoint: (String) -> Single<String>
) : ScriptSource {

    /**
     * Trimmed so it compares equal to the trimmed network copy.
     */
    private var maybeScript = repository.get().toOption().map(String::trim)

    private val scriptSubject: BehaviorSubject<String> = BehaviorSubject.create()
    private val scriptObservable: Observable<String> = scriptSubject

    private fun getScript(): Single<String> =
        endpoint(workspaceId).map(String::trim).compose(networkErrorHandler.singleErrorHandler(false) { "Error retrieving script" }).doOnSuccess { s ->
            when (val cached = maybeScript.filter { it == s }) {
                is None -> {
                    // Reached only when the fetched script differs from the cached one, so
                    // unchanged scripts are not written again.
                    repository.store(s)
                    maybeScript = Some(s)
                }
                is Some -> cached.value
            }
        }

    private fun getScriptFromCache(): Maybe<String> = maybeScript.map { Maybe.just(it) }.getOrElse { Maybe.empty() }

    private fun pollForScript(): Observable<String> = configProvider.configuration
        .map { it.scriptUpdateIntervalSeconds }
        .switchMap { time ->
            // Without a stored script the first poll happens immediately
            when (maybeScript) {
                is None -> Observable.interval(0, time, TimeUnit.SECONDS)
                is Some -> Observable.interval(time, TimeUnit.SECONDS)
            }.switchMapMaybe {
                // Errors are handled here so one failed fetch doesn't end polling, and
                // switchMapMaybe drops a fetch still running when the next tick arrives.
                getScript().compose(networkErrorHandler.retryWhenConnected()).toMaybe().onErrorComplete()
            }
        }

    /**
     * Falls back to the cached script when the fetch yields nothing.
     */
    private fun refreshScript(): Maybe<String> = getScript().toMaybe().onErrorResumeNext { _: Throwable -> getScriptFromCache() }

    override fun script(): Observable<String> = scriptObservable

    /**
     * Polling starts only after the first refresh finishes, and distinctUntilChanged keeps
     * repeated identical scripts from reaching subscribers.
     */
    override fun run(): Completable = Observable.concatArray(
        refreshScript().toObservable(),
        pollForScript()
    ).subscribeOn(Schedulers.io()).distinctUntilChanged().doOnNext(scriptSubject::onNext).ignoreElements()
}
