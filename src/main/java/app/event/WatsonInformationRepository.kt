/*
 * Fetches Watson information for a URL from WatsonApi, passing true as the second argument, and
 * subscribes on the io scheduler so the call runs off the caller's thread.
 */
package app.event

import com.welredor.android.event.api.WatsonApi
import com.welredor.android.event.api.model.WatsonInformation
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

internal class WatsonInformationRepository(private val api: WatsonApi) : WatsonInformationProvider {
    override fun fetchWatsonInformation(url: String): Single<WatsonInformation> {
        return api.getWatsonInformation(url, true)
            .subscribeOn(Schedulers.io())
    }
}
