/*
 * Fetches lookalike data for one workspace, saves each successful fetch to the repository, and
 * republishes it through a BehaviorSubject. syncLookalikes loads once from the network, falling
 * back to the cache or an empty default. It then refetches with retry on later session ids and
 * pushes only changed values.
 */
package app.lookalike

import app.errors.MutableValue
import app.event.SessionIdProvider
import app.network.NetworkErrorHandler
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.lookalike.api.LookalikeDataApi
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

internal class LookalikeDataSource(
    private val workspaceId: String,
    private val api: LookalikeDataApi,
    private val sessionIdProvider: SessionIdProvider,
    private val repository: MutableValue<LookalikeData>,
    private val networkErrorHandler: NetworkErrorHandler,
) : LookalikeSource {

    /**
     * Lookalikes from syncLookalikes are pushed here, and lookalikeData hands it straight out.
     */
    private val subject: BehaviorSubject<LookalikeData> = BehaviorSubject.create()

    /**
     * Late subscribers get the latest value first; nothing is emitted until syncLookalikes runs.
     */
    override fun lookalikeData(): Observable<LookalikeData> = subject

    /**
     * Stays active while the session stream is open; a failed session fetch falls back to the
     * first loaded value, not the latest.
     */
    override fun syncLookalikes(): Completable {
        return getFromNetwork()
            .toObservable()
            .flatMap { fetched ->
                sessionIdProvider
                    .sessionIdObservable()
                    // The first session is already covered by the initial load unless only the default value was available
                    .skip(if (fetched === defaultValue) 0 else 1)
                    .switchMapSingle { getLookalikesWithRetry().onErrorResumeNext { Single.just(fetched) } }
                    .startWith(fetched)
            }
            .distinctUntilChanged()
            .doOnNext(subject::onNext)
            .subscribeOn(Schedulers.io())
            .ignoreElements()
    }

    private fun getFromCache(): Single<LookalikeData> = Single.fromCallable { readFromCache() }

    /**
     * Returns the shared defaultValue instance, which syncLookalikes checks by identity, so an
     * empty cached list still counts as loaded data.
     */
    private fun readFromCache(): LookalikeData = repository.get() ?: defaultValue

    private fun getFromNetwork(): Single<LookalikeData> {
        return getLookalikesAndPersist().onErrorResumeNext { getFromCache() }
    }

    private fun getLookalikesWithRetry(): Single<LookalikeData> {
        return getLookalikesAndPersist()
            .compose(
                networkErrorHandler.retryWhenConnected(),
            )
    }

    /**
     * defer makes each subscription call the api anew, so retries and session switches send fresh
     * requests; only successes are saved.
     */
    private fun getLookalikesAndPersist(): Single<LookalikeData> =
        Single.defer { api.getLookalikes(workspaceId) }
            .compose(
                networkErrorHandler.singleErrorHandler(false) { "Error fetching lookalike data" },
            )
            .doOnSuccess(repository::set)

    companion object {
        private val defaultValue = LookalikeData(emptyList())
    }
}
