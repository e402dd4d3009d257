/*
 * Turns the active query keys and the user id into classification segment requests and shares the
 * latest response. The configured debounce sets how long key changes must settle, and a config
 * change restarts the key pipeline through flatMapLatest. Both exposed flows read the one shared
 * response and start with an empty value, so collectors get a value before the first response
 * arrives.
 */
package app.classification

import com.welredor.android.classificationmodels.api.ClmSegmentationApi
import com.welredor.android.classificationmodels.api.model.ClmSegmentationRequest
import com.welredor.android.classificationmodels.api.model.ClmSegmentationResponse
import app.config.ConfigProvider
import io.reactivex.Observable
import app.query.QueryStates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.rx2.asFlow

internal class ClmProvider(
    userIdProvider: Observable<String>,
    configProvider: ConfigProvider,
    private val clmSegmentationApi: ClmSegmentationApi,
    queryStatesObservable: Observable<QueryStates>,
    coroutineScope: CoroutineScope
) : ClassificationDataSource, ActivationsSource {
    /**
     * Shared while anything collects it, with replay 1 so a new collector gets the last response
     * without a new request; upstream stops when the last collector leaves.
     */
    @FlowPreview
    private val clmResponse: Flow<ClmSegmentationResponse> = configProvider.configuration.asFlow()
        .map { config -> config.classificationModels.debounceMs }
        .distinctUntilChanged()
        .flatMapLatest { sdkTimeoutMillis ->
            queryStatesObservable
                .asFlow()
                .map { it.activeKeys.toList() }
                .distinctUntilChanged()
                // Let the cohort list settle for the configured SDK timeout before requesting
                .debounce(sdkTimeoutMillis)
                .combine(userIdProvider.asFlow().distinctUntilChanged()) { tags, userId -> tags to userId }
                .map { (tags, userId) ->
                    val intTags = tags.mapNotNull { it.toIntOrNull() }

                    // Keys that don't parse as integers are dropped, so keys "3", "x", "7" send
                    // cohorts [3, 7].
                    val req = ClmSegmentationRequest(
                        userId = userId,
                        userCohorts = intTags,
                    )

                    // A request runs on each change of the settled keys or the user id; combine
                    // waits until both have emitted once.
                    clmSegmentationApi.getClassificationModelSegments(req)
                }
        }
        .shareIn(coroutineScope, SharingStarted.WhileSubscribed(), replay = 1)

    /**
     * Each read of this property builds a new flow over the same shared response.
     */
    override val classificationModelActivations: Flow<ClassificationModelActivations>
        get() = clmResponse
            .map { response -> response.toActivations() }
            .onStart { emit(ClassificationModelActivations(emptyList(), emptyList())) }

    /**
     * Emits an empty list first, then the cohorts of each response.
     */
    override val classificationModelCohorts: Flow<List<String>>
        get() = clmResponse
            .map { it.cohorts }
            .onStart { emit(emptyList<String>()) }
}
