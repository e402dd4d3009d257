package thirdparty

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
