package thirdparty

import app.deviceid.QueryStateProvider
import app.usage.TpdUsageDao
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import model.TpdUsage
import java.util.Date

/**
 * Stores, for ThirdPartyUsagePublisher, the third-party segments that the user's queries used: the
 * activations in the user's query states (query id to segment to activations), at most [limit]
 * waiting at once.
 */
internal class ThirdPartyUsageRecorder(
    private val dao: TpdUsageDao,
    private val limit: Int,
    private val currentTimeFunc: () -> Long,
) {
    /**
     * Segment lists are sorted so that the same activations in another order are not treated as a
     * change. Example: [b, a] and [a, b] both become [a, b]. States with no activations are
     * skipped, and each change is inserted on the io scheduler, bounded by limit.
     */
    fun record(queryStateProvider: QueryStateProvider): Completable = queryStateProvider.queryStateObservable()
        .map { (userId, states) -> userId to states.activations.mapValues { (_, segments) -> segments.mapValues { it.value.sorted() } } }
        .filter { (_, activations) -> activations.isNotEmpty() }
        .distinctUntilChanged()
        .observeOn(Schedulers.io())
        .doOnNext { (userId, activations) -> dao.insertWithLimit(limit, TpdUsage(time = Date(currentTimeFunc()), userId = userId, tpdSegments = activations)) }
        .ignoreElements()
}
