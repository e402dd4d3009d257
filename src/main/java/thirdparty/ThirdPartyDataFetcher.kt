package thirdparty

import app.errors.MutableValue
import app.network.NetworkErrorHandler
import com.welredor.android.thirdparty.api.ThirdPartyDataApi
import io.reactivex.Observable
import thirdparty.ThirdPartyDataProvider.Source

/**
 * Fetches the third-party data of the user's aliases from the API, giving first what [cache] kept
 * for the same aliases. With no aliases there is nothing to ask for, and the data is empty.
 */
internal class ThirdPartyDataFetcher(
    private val api: ThirdPartyDataApi,
    private val cache: MutableValue<Pair<Map<String, String>, Map<String, List<String>>>>,
    private val networkErrorHandler: NetworkErrorHandler,
) : ThirdPartyDataProvider {
    override fun fetch(aliases: Map<String, String>): Observable<Pair<ThirdPartyData, Source>> = Observable.defer {
        // With no aliases the API is never called, and the empty result is marked CACHE, so it is
        // not tracked.
        if (aliases.isEmpty()) return@defer Observable.just(emptyMap<String, List<String>>() to Source.CACHE)
        // The cache is served only when the aliases equal the cached alias map exactly.
        val cached = cache.get()?.takeIf { it.first == aliases }?.let { Observable.just(it.second to Source.CACHE) }
        // The cache is written before the API result is emitted. Errors that get past both
        // handlers end the stream without an error, leaving at most the cached value.
        val fetched = api.getThirdPartyData(aliases)
            .compose(networkErrorHandler.retryWhenConnected())
            .compose(networkErrorHandler.singleErrorHandler(false) { "Error fetching third-party data" })
            .doOnSuccess { cache.set(aliases to it) }
            .map { it to Source.API }
            .toObservable()
            .onErrorResumeNext(Observable.empty())
        (cached ?: Observable.empty()).concatWith(fetched)
    }
}
