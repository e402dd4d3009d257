/*
 * Keeps a device's query state in step with a remote state service and caches what came back.
 * Query-state emissions are paired with the latest SDK configuration and debounced. For each one,
 * a delta against the last sent state is computed on the engine scheduler. The delta is sent only
 * when it is non-empty or unseen events are wanted. A response updates both repositories; when
 * nothing is sent, only the query state is recorded as sent. Each call to synchronise has its own
 * user tracking and sync timestamp, shared by all of that call's emissions.
 */
package app.state

import app.config.ConfigProvider
import app.deviceid.DeviceId
import app.deviceid.DeviceIdProvider
import app.deviceid.QueryStateProvider
import app.deviceid.SchedulerProvider as Scheduler
import app.deviceid.StateSyncEngine
import app.errors.MutableValue
import functional.Absent
import functional.Maybe
import functional.Present
import arrow.core.Tuple4 as QueryStateTuple
import functional.getOrElse
import functional.maybeOf as toMaybe
import app.state.StateSyncMetrics.Metric
import app.state.StateSyncMetrics as MetricTracker
import app.network.NetworkErrorHandler
import app.query.QueryStates
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.state.PersistedState
import com.welredor.android.state.api.QueryStateApi
import com.welredor.android.state.api.model.StateBody
import com.welredor.android.state.api.model.StateResponse
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleTransformer
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Two repositories are used: lastSentStateRepository holds the user, server offset and query state
 * last accounted for, and externalStateRepository holds the user paired with the engine's
 * state-with-overrides string.
 */
class StateSynchroniser(
        private val lastSentStateRepository: MutableValue<PersistedState>,
        private val externalStateRepository: MutableValue<Pair<String, String>>,
        private val deviceIdProvider: DeviceIdProvider,
        private val configProvider: ConfigProvider,
        private val api: QueryStateApi,
        private val networkErrorHandler: NetworkErrorHandler,
        private val metricTracker: MetricTracker,
        private val currentTimeFunction: () -> Long
) : Synchroniser {

    /**
     * Returns a Completable that ends only when the query-state stream ends; any error is logged
     * with HTTP errors reported and then swallowed, so the stream completes instead of failing.
     */
    @Suppress("LongMethod")
    override fun synchronise(
            stateSyncEngine: StateSyncEngine,
            queryStateProvider: QueryStateProvider,
            engineScheduler: Scheduler
    ): Completable {

        // Local to this call and written only after a sync step finishes, so a request that fails
        // or is retried does not move it.
        var lastSyncTimestamp: Long = 0
        // flatMapCompletable merges the inner work of successive debounced emissions rather than
        // queueing it, so one emission's handling can still be running when the next starts.
        return queryStateWithDebounce(queryStateProvider)
                .flatMapCompletable { (queryState, lastSentState, config, fetchUnseen) ->
                    Single.fromCallable { runDeltaCalculation(stateSyncEngine, queryState, lastSentState) }
                            .subscribeOn(engineScheduler.scheduler())
                            .flatMap { delta ->
                                val now = currentTimeFunction.invoke()
                                // embedInterval is in seconds and the comparison treats now as
                                // milliseconds; with embedInterval 30 and lastSyncTimestamp
                                // 100000, now 120000 keeps 100000, while now 130000 is not below
                                // the limit and becomes the new timestamp.
                                val timestamp = if (lastSyncTimestamp + config.embedInterval * SECOND_MS > now) {
                                    // less than embedInterval has passed
                                    lastSyncTimestamp
                                } else {
                                    now
                                }
                                // The timestamp travels with the result, so it is committed only
                                // once the request, or the decision to skip it, has succeeded.
                                synchroniseState(delta, lastSentState, fetchUnseen)
                                        .map {
                                            it to timestamp
                                        }
                            }
                            .flatMapCompletable { (result, timestamp) ->
                                lastSyncTimestamp = timestamp
                                // Absent means no request was made, so the current query state is
                                // stored as sent under the old offset; Present carries a server
                                // response to apply.
                                when (result) {
                                    is Absent -> persistLastSentState(lastSentState, queryState)
                                    is Present -> handleResponse(
                                            stateSyncEngine,
                                            engineScheduler,
                                            lastSentState.userId,
                                            queryState,
                                            result.value
                                    )
                                }
                            }
                }
                .compose(networkErrorHandler.logError(true) { "Error synchronising state" })
                .onErrorComplete()
    }

    /**
     * The response state is saved and merged on the engine scheduler, then the merged string is
     * stored against the user on the IO scheduler.
     */
    private fun handleResponse(
            stateSyncEngine: StateSyncEngine,
            engineScheduler: Scheduler,
            userId: String,
            queryState: QueryStates,
            response: StateResponse
    ): Completable {
        return Single.fromCallable { saveResponseState(userId, response, queryState, stateSyncEngine) }
                .subscribeOn(engineScheduler.scheduler())
                .observeOn(Schedulers.io())
                .doOnSuccess { stateWithOverrides -> externalStateRepository.store(userId to stateWithOverrides) }
                .ignoreElement()
    }

    /**
     * The new offset and query state are persisted before the merge runs, so they are kept even if
     * getStateWithOverrides throws; the merge duration is recorded under UpdateExternal.
     */
    private fun saveResponseState(
            userId: String,
            response: StateResponse,
            queryState: QueryStates,
            stateSyncEngine: StateSyncEngine
    ): String {
        lastSentStateRepository.store(PersistedState(userId, response.offset, queryState))
        return metricTracker.trackTime({
            stateSyncEngine.getStateWithOverrides(response.state)
        }, Metric.UpdateExternal)
    }

    /**
     * Diffs the current query state against the state last persisted as sent, timing it under
     * CalculateDelta.
     */
    private fun runDeltaCalculation(
            stateSyncEngine: StateSyncEngine,
            queryState: QueryStates,
            lastSentState: PersistedState
    ): String {
        return metricTracker.trackTime({
            stateSyncEngine.getDeltaFromQueryState(queryState, lastSentState.state)
        }, Metric.CalculateDelta)
    }

    private fun synchroniseState(
            delta: String,
            lastSentState: PersistedState,
            fetchUnseen: Boolean
    ): Single<Maybe<StateResponse>> {
        return when {
            // On the first read for a user fetchUnseen is true, so a request goes out even when
            // the delta is the empty object "{}".
            fetchUnseen || delta != "{}" ->
                // this means either fetchUnseen is true or the delta is not empty
                api.synchroniseState(
                        StateBody(
                                lastSentState.userId,
                                deviceIdProvider.deviceId().id,
                                delta,
                                lastSentState.offset
                        ),
                        fetchUnseen
                )
                        .compose(networkErrorHandler.retryOnError())
            else -> Single.just(Maybe.empty()) // no delta and no unseen events requested
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Debounces the combined query state and config streams.
     * Checks that userID has not changed since the last read
     */
    private fun queryStateWithDebounce(
            queryStateProvider: QueryStateProvider
    ): Observable<QueryStateTuple<QueryStates, PersistedState, SdkConfiguration, Boolean>> {
        // Starts null, so the first emission of every synchronise call counts as a first read.
        var previousUserId: String? = null
        // withLatestFrom drops query-state emissions until the configuration has emitted once,
        // then pairs each with the newest configuration.
        return queryStateProvider.queryStateObservable()
                .withLatestFrom(
                        configProvider.configuration,
                        BiFunction { userQueryState: Pair<String, QueryStates>, config: SdkConfiguration ->
                            Pair(userQueryState, config)
                        }
                )
                .map { (userQueryState, config) ->
                    val (userId, queryState) = userQueryState

                    // A stored state for a different user is discarded, so a user switch starts
                    // again from offset 0 and empty query states.
                    val lastPersistedState = toMaybe(lastSentStateRepository.get())
                            .filter {
                                it.userId == userId
                            }

                    // Also true for a switch back to an earlier user, since only the immediately
                    // preceding user is remembered.
                    val firstReadForUser = userId != previousUserId

                    previousUserId = userId
                    // The debounce below waits 0 seconds for a first read and watchInterval
                    // seconds otherwise; a newer emission inside that window replaces the pending
                    // one.
                    QueryStateTuple(
                            queryState,
                            lastPersistedState.getOrElse {
                                PersistedState(
                                        userId,
                                        0,
                                        QueryStates.create(emptyMap())
                                )
                            },
                            config,
                            firstReadForUser
                    )
                }
                .debounce { (_, _, config, firstReadForUser) ->
                    Observable
                            .timer(
                                    when {
                                        // First read for this userId so no delay
                                        firstReadForUser -> 0L
                                        else -> config.watchInterval.toLong()
                                    },
                                    TimeUnit.SECONDS
                            )
                }
    }

    /**
     * Keeps the previous offset because no response supplied a new one.
     */
    private fun persistLastSentState(lastSentState: PersistedState, queryState: QueryStates): Completable {
        return Completable.fromAction {
            lastSentStateRepository.store(
                    PersistedState(
                            lastSentState.userId,
                            lastSentState.offset,
                            queryState
                    )
            )
        }.subscribeOn(Schedulers.io())
    }

    companion object {
        /**
         * Converts the configured embedInterval seconds into milliseconds for the timestamp check.
         */
        private const val SECOND_MS = 1000L
    }
}

/**
 * Adapts the handler's Completable error transformer to the call shape used in synchronise.
 */
private fun NetworkErrorHandler.logError(reportHttpErrors: Boolean, errorMessageFunc: () -> String) =
    completableErrorHandler(reportHttpErrors, errorMessageFunc)

/** Retries the request while offline; its answer is then present. */
private fun NetworkErrorHandler.retryOnError() = SingleTransformer<StateResponse, Maybe<StateResponse>> {
    // Wraps every successful response in Present so this branch has the same Maybe type as the
    // no-request branch.
    it.compose(retryWhenConnected()).map(::Present)
}

private fun DeviceIdProvider.deviceId() = deviceId

private val DeviceId.id get() = value
