/*
 * Runs a query engine behind a set of reactive flows. run() waits, loads the current script into
 * the shared engine and hands the engine to the event processor. It then captures first values of
 * third-party data, lookalike data and segment state, and starts every long-lived flow together.
 * Those flows push session changes, later script versions and data changes into the engine, each
 * applied on the scheduler the engine supplies. Query-state pairs the engine emits are republished
 * through a BehaviorSubject read via getQueryStates and persisted to a repository, which
 * getEventsAndQueryStates reads back for the current user.
 */
package app.deviceid

import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData

import app.config.ConfigProvider
import app.events.dao.EventStore as EventDao
import model.EventEntity
import app.event.EventProcessor
import app.event.SegmentEventProcessor
import app.event.SessionIdProvider
import app.event.UserIdAndSessionId

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.Singles
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import arrow.core.Tuple4
import arrow.core.Tuple5
import arrow.core.Tuple6
import arrow.core.getOrElse
import arrow.core.toOption

import java.util.concurrent.TimeUnit

import app.logging.Logger
import app.lookalike.LookalikeSource as LookalikeDataProvider
import app.event.EventMetrics
import app.network.ConnectivityStatusProvider as NetworkConnectivityProvider
import repository.ObservableUtils
import app.errors.MutableValue as RepositoryAdapter
import app.query.QueryStates
import app.state.LegacyStateSync
import app.state.Synchroniser
import thirdparty.ThirdPartyDataEventProcessor
import thirdparty.ThirdPartyDataProcessor

/**
 * Main state engine implementation that manages query processing and state synchronisation.
 * Coordinates segment calculation, identity management, and third-party data integration.
 */
internal class QueryStateEngine(
    queryStatesSubject: BehaviorSubject<Pair<String, QueryStates>>,
    sessionIdProvider: SessionIdProvider,
    scriptProvider: ScriptSource,
    configProvider: ConfigProvider,
    stateSynchroniser: Synchroniser,
    legacyStateSynchroniser: LegacyStateSync,
    eventProcessor: EventProcessor,
    segmentEventProcessor: SegmentEventProcessor,
    lookalikeProvider: LookalikeDataProvider,
    thirdPartyDataProcessor: ThirdPartyDataProcessor,
    thirdPartyDataEventProcessor: ThirdPartyDataEventProcessor,
    eventDao: EventDao,
    aliasPublisher: Completable,
    queryStateRepository: RepositoryAdapter<Pair<String, QueryStates>>,
    externalStateRepository: RepositoryAdapter<Pair<String, String>>,
    networkConnectivityProvider: NetworkConnectivityProvider,
    metricTracker: EventMetrics,
    logger: Logger,
    engineScheduler: Scheduler,
    engine: Engine,
) : StateEngine {

    /**
     * In this class it is written only by handleQueryStateUpdates; as a BehaviorSubject it replays
     * the latest user and query-state pair to each new subscriber.
     */
    private val queryStatesSubject: BehaviorSubject<Pair<String, QueryStates>>
    private val sessionIdProvider: SessionIdProvider
    private val scriptProvider: ScriptSource
    private val configProvider: ConfigProvider
    private val stateSynchroniser: Synchroniser
    private val legacyStateSynchroniser: LegacyStateSync
    private val eventProcessor: EventProcessor
    private val segmentEventProcessor: SegmentEventProcessor
    private val lookalikeProvider: LookalikeDataProvider
    private val thirdPartyDataProcessor: ThirdPartyDataProcessor
    private val thirdPartyDataEventProcessor: ThirdPartyDataEventProcessor
    private val eventDao: EventDao
    private val aliasPublisher: Completable
    private val queryStateRepository: RepositoryAdapter<Pair<String, QueryStates>>
    private val externalStateRepository: RepositoryAdapter<Pair<String, String>>
    private val networkConnectivityProvider: NetworkConnectivityProvider
    private val metricTracker: EventMetrics
    private val logger: Logger
    private val engineScheduler: Scheduler
    private val engine: Engine
    /**
     * Built with hide() in init, so callers of getQueryStates can subscribe but cannot cast it
     * back to the subject and push values.
     */
    private val queryStates: Observable<Pair<String, QueryStates>>

    init {
        this.queryStatesSubject = queryStatesSubject
        this.sessionIdProvider = sessionIdProvider
        this.scriptProvider = scriptProvider
        this.configProvider = configProvider
        this.stateSynchroniser = stateSynchroniser
        this.legacyStateSynchroniser = legacyStateSynchroniser
        this.eventProcessor = eventProcessor
        this.segmentEventProcessor = segmentEventProcessor
        this.lookalikeProvider = lookalikeProvider
        this.thirdPartyDataProcessor = thirdPartyDataProcessor
        this.thirdPartyDataEventProcessor = thirdPartyDataEventProcessor
        this.eventDao = eventDao
        this.aliasPublisher = aliasPublisher
        this.queryStateRepository = queryStateRepository
        this.externalStateRepository = externalStateRepository
        this.networkConnectivityProvider = networkConnectivityProvider
        this.metricTracker = metricTracker
        this.logger = logger
        this.engineScheduler = engineScheduler
        this.engine = engine
        queryStates = queryStatesSubject.hide()
    }

    companion object

    /**
     * Reads the stored pair inside fromCallable, so the repository is read at each subscription
     * rather than when the Single is built, then loads that user's events. With ("u1", s) stored
     * and currentUserId "u2", the result holds QueryStates.empty(). The third element is always an
     * empty list, and handleScriptUpdates, its only caller here, keeps just the events.
     */
    private fun getEventsAndQueryStates(
        currentUserId: String,
    ): Single<Triple<QueryStates, List<EventEntity>, List<Long>>> {
        return Single.fromCallable {
            // stored query states are only used when they belong to the current user
            queryStateRepository.get().toOption()
                    .flatMap { (userId, queryStates) ->
                        queryStates.takeIf { userId == currentUserId }.toOption()
                    }
                .getOrElse { QueryStates.empty() }
        }
            .flatMap { queryStates ->
                eventDao.loadEvents(currentUserId)
                    .map { events ->
                        Triple(queryStates, events, emptyList<Long>())
                    }
            }
    }

    /**
     * With ("u1", "x") stored, "u1" gives "x" and "u2" or an empty repository gives an empty
     * string; handleIdentifiers calls it with the session's user id on each identity update.
     */
    private fun resolveExternalState(externalId: String): String {
        return externalStateRepository.get().toOption()
                .filter { (userId, _) -> userId == externalId }
                .map { (_, externalState) -> externalState }
            .getOrElse { "" }
    }

    private fun subscribeStateSync(
        engine: StateSyncEngine,
        schedulerProvider: SchedulerProvider,
        thirdPartyData: Map<String, List<String>>,
        lookalikeData: LookalikeData,
        userSegments: Pair<String, Set<String>>,
    ): Completable {
        // combineLatest emits only after all three sources have emitted. startWith seeds the
        // values run() captured for this engine, and distinctUntilChanged drops a first combined
        // value equal to that seed. If the sources first emit exactly the seed, nothing reaches
        // updateData until one of them changes.
        return Observables.combineLatest(
            thirdPartyDataProcessor.thirdPartyDataObservable(),
            lookalikeProvider.lookalikeData(),
            segmentEventProcessor.segmentStateObservable(),
        )
            .startWith(Triple(thirdPartyData, lookalikeData, userSegments))
            .distinctUntilChanged()
            // only changes from the given initial values are forwarded
            .skip(1)
            .observeOn(schedulerProvider.scheduler())
            .doOnNext { (changedThirdPartyData, changedLookalikeData, changedSegments) ->
                engine.updateData(changedThirdPartyData, changedLookalikeData, changedSegments)
            }
            .ignoreElements()
    }

    /**
     * isNewUser is true when the user id differs from the previous session's, including when
     * previous is null; sessions (u1,s1) then (u1,s2) give false for the second. switchMap
     * discards a still-pending lookup once a newer session arrives. Each update takes the first
     * value of third-party data, lookalike data and connectivity, counting anything but
     * NOT_CONNECTED as online.
     */
    private fun handleIdentifiers(
        engine: StateSyncEngine,
        schedulerProvider: SchedulerProvider,
    ): Completable {
        return ObservableUtils.pairWithPrevious(sessionIdProvider.sessionIdObservable())
            .map { (previous, current) ->
                current to (previous?.userId != current.userId)
            }
            .switchMap { (session, isNewUser) ->
                Singles.zip(
                    thirdPartyDataProcessor.thirdPartyDataObservable().firstOrError(),
                    lookalikeProvider.lookalikeData().firstOrError(),
                    networkConnectivityProvider.observe().firstOrError()
                        .map { status -> status != NetworkConnectivityProvider.ConnectionType.NOT_CONNECTED },
                ) { thirdPartyData, lookalikeData, isOnline ->
                    Tuple5(session, isNewUser, thirdPartyData, lookalikeData, isOnline)
                }
                    .toObservable()
                    .distinctUntilChanged()
                    .observeOn(schedulerProvider.scheduler())
                    .doOnNext { identityState ->
                        val userId = identityState.first.userId
                        // Arguments are user id, new-user flag, stored external state for that id,
                        // third-party data, lookalike data and online flag, in that order.
                        engine.updateUser(
                            userId,
                            identityState.second,
                            resolveExternalState(userId),
                            identityState.third,
                            identityState.fourth,
                            identityState.fifth,
                        )
                    }
            }
            .ignoreElements()
    }

    /**
     * Forwards each query-state pair the engine emits into queryStatesSubject on the io scheduler,
     * which is how getQueryStates subscribers see new states.
     */
    private fun handleQueryStateUpdates(queryStatesProvider: QueryStateProvider): Completable {
        return queryStatesProvider.queryStateObservable()
            .observeOn(Schedulers.io())
            .doOnNext { queries: Pair<String, QueryStates> ->
                queryStatesSubject.onNext(queries)
            }
            .ignoreElements()
    }

    /**
     * run() loads the first script itself through loadScript; here each later script is paired
     * with the current session, that user's stored events converted by toEvent, and first values
     * of third-party data, lookalike data and connectivity. switchMapSingle abandons that
     * gathering if a newer script arrives first.
     */
    private fun handleScriptUpdates(
        engine: StateSyncEngine,
        schedulerProvider: SchedulerProvider,
    ): Completable {
        return scriptProvider.script()
            // the current script is skipped, only later changes are handled
            .skip(1)
            .switchMapSingle { script ->
                Singles.zip(
                    sessionIdProvider.sessionIdObservable().firstOrError()
                        .flatMap { session ->
                            getEventsAndQueryStates(session.userId)
                                .map { (_, entities, _) ->
                                    session to entities.map { it.toEvent() }
                                }
                        },
                    thirdPartyDataProcessor.thirdPartyDataObservable().firstOrError(),
                    lookalikeProvider.lookalikeData().firstOrError(),
                    networkConnectivityProvider.observe()
                        .map { status -> status != NetworkConnectivityProvider.ConnectionType.NOT_CONNECTED }
                        .firstOrError(),
                ) { sessionEvents, thirdPartyData, lookalikeData, isOnline ->
                    Tuple6(
                        script,
                        sessionEvents.first,
                        sessionEvents.second,
                        thirdPartyData,
                        lookalikeData,
                        isOnline,
                    )
                }
            }
            .observeOn(schedulerProvider.scheduler())
            .doOnNext { scriptUpdate: Tuple6<String, UserIdAndSessionId, List<Event>, Map<String, List<String>>, LookalikeData, Boolean> ->
                val updatedScript = scriptUpdate.first
                val session = scriptUpdate.second
                val events = scriptUpdate.third
                val thirdPartyData = scriptUpdate.fourth
                val lookalikeData = scriptUpdate.fifth
                val isOnline = scriptUpdate.sixth
                // The engine update is handed to trackScriptUpdate as a lambda rather than called
                // here, so whether and how it runs is up to that method.
                metricTracker.trackScriptUpdate(
                    {
                        engine.updateScript(
                            updatedScript,
                            session,
                            events,
                            thirdPartyData,
                            lookalikeData,
                        )
                    },
                )
                // Connectivity is recorded after each script update, not on connectivity changes.
                metricTracker.onlineStatus(isOnline)
                metricTracker.updateStats()
            }
            .ignoreElements()
    }

    /**
     * Pairs each Engine with the first value of third-party data, lookalike data and segment
     * state; run() passes these to subscribeStateSync as the baseline later changes are compared
     * against.
     */
    private fun createStateTransformerFlow():
            ObservableTransformer<Engine, Tuple4<Engine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>> {
        return ObservableTransformer<Engine, Tuple4<Engine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>> { upstream ->
            upstream.flatMapSingle { queryEngine ->
                Singles.zip(
                    thirdPartyDataProcessor.thirdPartyDataObservable().firstOrError(),
                    lookalikeProvider.lookalikeData().firstOrError(),
                    segmentEventProcessor.segmentStateObservable().firstOrError(),
                ) { thirdPartyData, lookalikeData, userSegments ->
                    Tuple4(queryEngine, thirdPartyData, lookalikeData, userSegments)
                }
            }
        }
    }

    /**
     * Subscribes to the engine's query states separately from handleQueryStateUpdates and stores
     * each pair on the io scheduler, so getEventsAndQueryStates can read it back for the same
     * user.
     */
    private fun serializeQueries(queryStatesProvider: QueryStateProvider): Completable {
        return queryStatesProvider.queryStateObservable()
            .observeOn(Schedulers.io())
            .doOnNext { queryResult: Pair<String, QueryStates> ->
                queryStateRepository.store(queryResult)
                reportQueryCountMetric()
            }
            .ignoreElements()
    }

    private fun reportQueryCountMetric() {
        // Counts the characters of the raw stored value, or 0 when getRaw returns null, not a
        // number of queries.
        val stateSize: Int = queryStateRepository.getRaw()?.length ?: 0
        metricTracker.stateSize(stateSize)
    }

    override fun getQueryStates(): Observable<Pair<String, QueryStates>> {
        return queryStates
    }

    /**
     * Subscribed on the io scheduler. After one second the alias publisher starts, while script
     * loading and third-party event processing wait one more second. The completables become
     * observables that emit no Engine, so only the script branch emits, once, and everything after
     * the merge runs for a single engine.
     */
    override fun run(): Completable {
        return Observable.timer(
            1L,
            TimeUnit.SECONDS,
        )
            .flatMapCompletable {
                val unit = TimeUnit.SECONDS
                Observable.merge(
                    aliasPublisher.toObservable<Engine>(),
                    Single.timer(1L, unit)
                        .flatMap {
                            // also() returns the engine itself after loadScript, so the shared
                            // engine, not a copy, flows on.
                            scriptProvider.script().firstOrError()
                                .map { script ->
                                    engine.also { queryEngine -> queryEngine.loadScript(script) }
                                }
                        }
                        .toObservable(),
                    Single.timer(1L, unit)
                        .flatMapCompletable { thirdPartyDataEventProcessor.process() }
                        .toObservable<Engine>(),
                )
                    .doOnNext { queryEngine: Engine ->
                        eventProcessor.setEngine(queryEngine)
                    }
                    .compose(createStateTransformerFlow())
                    .doOnNext {
                        metricTracker.updateStats()
                    }
                    .flatMapCompletable { engineState ->
                        val queryEngine = engineState.first
                        // Starts all seven long-lived flows at once with the same engine in its
                        // different roles. mergeArray disposes the rest and fails run() on the
                        // first error from any of them.
                        Completable.mergeArray(
                            handleIdentifiers(queryEngine, queryEngine),
                            handleScriptUpdates(queryEngine, queryEngine),
                            handleQueryStateUpdates(queryEngine),
                            serializeQueries(queryEngine),
                            subscribeStateSync(
                                queryEngine,
                                queryEngine,
                                engineState.second,
                                engineState.third,
                                engineState.fourth,
                            ),
                            stateSynchroniser.synchronise(queryEngine, queryEngine, queryEngine),
                            legacyStateSynchroniser.synchronise(),
                        )
                    }
            }
            .subscribeOn(Schedulers.io())
    }
}
