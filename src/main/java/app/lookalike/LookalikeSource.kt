package app.lookalike

import com.welredor.android.engine.model.LookalikeData
import io.reactivex.Completable
import io.reactivex.Observable

/** The workspace's lookalike data, fetched for each session. */
interface LookalikeSource {
    /** The latest data, then each new one. */
    fun lookalikeData(): Observable<LookalikeData>

    /**
     * A Completable carries no value, so synced data is read through lookalikeData.
     */
    fun syncLookalikes(): Completable
}
