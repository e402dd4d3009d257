package thirdparty

import app.deviceid.QuerySegmentsProvider
import io.reactivex.Completable
import io.reactivex.Observable

/** Each provider's segments for the user. */
typealias ThirdPartyData = Map<String, List<String>>

/** Fetches the third-party data of the user's allowed aliases while [process] runs. */
interface ThirdPartyDataProcessor {
    fun process(): Completable

    /** The latest data, then each new one. */
    fun thirdPartyDataObservable(): Observable<ThirdPartyData>
}

/** Keeps the user's query segments while [process] runs. */
interface SegmentsProcessor {
    /**
     * The initial pair is a user id with that user's segments.
     */
    fun process(initialQuerySegments: Pair<String, List<String>>, querySegmentsProvider: QuerySegmentsProvider): Completable
}

/** Where third-party data that was fetched goes. */
interface ThirdPartyDataTracker {
    fun track(thirdPartyData: ThirdPartyData)
}

/** Stores third-party data for the user, as events. */
interface ThirdPartyDataStore : ThirdPartyDataTracker {
    fun storeThirdPartyData(thirdPartyData: Map<String, List<String>>)

    /**
     * Tracking means storing, exactly as storeThirdPartyData does.
     */
    override fun track(thirdPartyData: ThirdPartyData) = storeThirdPartyData(thirdPartyData)
}

/** Third-party data for the user's aliases. */
interface ThirdPartyDataProvider {
    /** The data for [aliases] (tag to identity) as each [Source] gives it. */
    fun fetch(aliases: Map<String, String>): Observable<Pair<ThirdPartyData, Source>>

    /**
     * API is fresh data. CACHE is data kept from an earlier fetch, or the empty result for no
     * aliases.
     */
    enum class Source { API, CACHE }
}
