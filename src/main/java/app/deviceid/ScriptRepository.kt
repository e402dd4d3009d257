package app.deviceid

import app.errors.MutableValue
import app.config.ConfigProvider
import e3.d_2
import e3.f_2
import e3.h_2
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.a_2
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
    private var maybeScript = f_2.c(repository.get()).d(String::trim)

    private val scriptSubject: a_2<String> = a_2.e()
    private val scriptObservable: Observable<String> = scriptSubject

    private fun getScript(): Single<String> =
        endpoint(workspaceId).v(String::trim).e(networkErrorHandler.logError { "Error retrieving script" }).j { s ->
            when (val cached = maybeScript.a { it == s }) {
                is d_2 -> {
                    // Reached only when the fetched script differs from the cached one, so
                    // unchanged scripts are not written again.
                    repository.store(s)
                    maybeScript = f_2.c(s)
                }
                is h_2 -> cached.g()
            }
        }

    private fun getScriptFromCache(): Maybe<String> = f_2.a(maybeScript.d { Maybe.l(it) }) { Maybe.empty() }

    private fun pollForScript(): Observable<String> = configProvider.configuration()
        .map { it.r() }
        .switchMap { time ->
            // Without a stored script the first poll happens immediately
            when (maybeScript) {
                is d_2 -> Observable.interval(0, time, TimeUnit.SECONDS)
                is h_2 -> Observable.interval(time, TimeUnit.SECONDS)
            }.switchMapMaybe {
                // Errors are handled here so one failed fetch doesn't end polling, and
                // switchMapMaybe drops a fetch still running when the next tick arrives.
                getScript().e(networkErrorHandler.handleErrors()).L().m()
            }
        }

    /**
     * Falls back to the cached script when the fetch yields nothing.
     */
    private fun refreshScript(): Maybe<String> = getScript().L().o { getScriptFromCache() }

    override fun observeScripts(): Observable<String> = scriptObservable

    /**
     * Polling starts only after the first refresh finishes, and distinctUntilChanged keeps
     * repeated identical scripts from reaching subscribers.
     */
    override fun run(): Completable = Observable.concatArray(
        refreshScript().q(),
        pollForScript()
    ).subscribeOn(Schedulers.c()).distinctUntilChanged().doOnNext(scriptSubject::onNext).ignoreElements()
}
