/*
 * Posts stored user state pairs to the backend one at a time and clears the stored pair once its
 * post succeeds. The stored pair goes first, then any pairs pushed later through the subject, each
 * tagged with the current device id.
 */
package app.state

import app.deviceid.DeviceId
import app.deviceid.DeviceIdProvider
import app.errors.MutableValue
import app.network.NetworkErrorHandler
import com.welredor.android.state.api.QueryStateApi
import com.welredor.android.state.api.model.StateBody
import io.reactivex.Maybe
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

/**
 * Posts the migrated legacy state to the backend and clears it once it has been posted.
 */
internal class LegacyStateSyncer(
    private val migratedLegacyStateRepository: MutableValue<Pair<String, String>>,
    private val deviceIdProvider: DeviceIdProvider,
    private val api: QueryStateApi,
    private val networkErrorHandler: NetworkErrorHandler
) : LegacyStateSync {

    /**
     * Pairs pushed here after synchronise is subscribed follow the stored one; earlier pushes are
     * not replayed.
     */
    private val legacyStateSubject = PublishSubject.create<Pair<String, String>>()

    /**
     * Each post's error is handled and then completed, so one failed post leaves its pair stored
     * and does not end the stream.
     */
    override fun synchronise() =
        getLegacyStateOrEmpty()
            .toObservable()
            .concatWith(legacyStateSubject)
            .subscribeOn(Schedulers.io())
            .map { (userId, stateValue) -> Triple(userId, stateValue, deviceIdProvider.getDeviceId().getId()) }
            .concatMapCompletable { (userId, stateValue, deviceId) ->
                postLegacyState(deviceId, userId, stateValue)
                    .compose(networkErrorHandler.completableErrorHandler(true) { "Error posting legacy state" })
                    .doOnComplete { clearPostedState(userId) }
                    .onErrorComplete()
            }

    /**
     * A null stored value gives an empty Maybe, so only pushed pairs are posted.
     */
    private fun getLegacyStateOrEmpty() =
        migratedLegacyStateRepository.get()?.let { Maybe.just(it) } ?: Maybe.empty()

    private fun postLegacyState(deviceId: String, userId: String, legacyState: String) =
        api.synchroniseLegacyState(
            StateBody(
                uid = userId,
                deviceId = deviceId,
                data = legacyState,
                lastModified = 0
            ),
            isMigration = false
        )
        .ignoreElement()

    private fun clearPostedState(userId: String) {
        // Clears only if the stored pair still belongs to the posted user, so a pair stored for
        // another user during the post is kept.
        synchronized(migratedLegacyStateRepository) {
            migratedLegacyStateRepository.get()?.apply {
                if (first == userId) {
                    migratedLegacyStateRepository.set(null)
                }
            }
        }
    }
}

private fun DeviceIdProvider.getDeviceId() = deviceId

private fun DeviceId.getId() = value
