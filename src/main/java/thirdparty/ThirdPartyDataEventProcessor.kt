package thirdparty

import app.deviceid.QuerySegmentsProvider
import io.reactivex.Completable

/**
 * Hands [store] the user's query segments while [process] runs: from [initialQuerySegments], then
 * as [querySegmentsProvider] gives them, so that the third-party data that [store] is given is
 * stored as events for the user once the user's segments are known.
 */
class ThirdPartyDataEventProcessor(
    private val store: SegmentsProcessor,
    private val querySegmentsProvider: QuerySegmentsProvider,
    private val initialQuerySegments: () -> Pair<String, List<String>>,
) {
    /**
     * Deferring reads initialQuerySegments() on each subscription, not when process() is called.
     */
    fun process(): Completable = Completable.defer { store.process(initialQuerySegments(), querySegmentsProvider) }
}
