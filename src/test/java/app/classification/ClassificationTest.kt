/*
 * Tests ClmProvider, which combines the user id, the configuration and the active cohorts in the
 * query states into requests to the classification segments API. Only active cohorts with numeric
 * ids are sent. For example, "11", "12" and "not-a-number" plus the inactive "99" become [11.0,
 * 12.0]. Activations and cohorts are exposed as flows. Their shared stream lives in scope, which
 * is cancelled after each test.
 */
package app.classification

import app.config.ConfigProvider
import app.json.commands.CommandParser
import app.query.QueryResult
import app.query.QueryState
import app.query.QueryStates
import com.welredor.android.classificationmodels.api.ClmSegmentationApi
import com.welredor.android.config.api.model.SdkConfiguration
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdktest.Backend

@RunWith(RobolectricTestRunner::class)
class ClassificationTest {
    private val backend = Backend()
    private val server = backend.server
    private val api = backend.api<ClmSegmentationApi>()
    private val config = object : ConfigProvider {
        // Classification models are switched on, with 300 as the configured settle time.
        override val configuration = Observable.just(SdkConfiguration(classificationModels = SdkConfiguration.ClassificationModels(true, 300)))
    }
    /**
     * A BehaviorSubject, so the provider gets the current cohorts as soon as it subscribes, and
     * later onNext calls simulate changes.
     */
    private val queryStates = BehaviorSubject.createDefault(cohorts("11", "12", "not-a-number"))
    private val userIds = BehaviorSubject.createDefault("user-1")

    // the provider's shared stream lives in this scope
    private val scope = CoroutineScope(Dispatchers.Default)

    @After
    fun stop() {
        scope.cancel()
        backend.close()
    }

    private fun cohorts(vararg ids: String): QueryStates {
        // Every listed id maps to the same active state. "99" is always added with a false result,
        // so it is never sent.
        val active = QueryState("c", CommandParser.parse(Json.parseToJsonElement("""["p",1]""")), QueryResult(true), emptyMap())
        return QueryStates.create(ids.associateWith { active } + ("99" to active.copy(result = QueryResult(false))))
    }

    private fun requests() = server.posted("/api/classification/segments")

    @Test
    fun activationsComeFromTheClassificationApiForTheCurrentCohorts() = runBlocking {
        val provider = ClmProvider(userIds, config, api, queryStates, scope)
        assertEquals(
            listOf(ClassificationModelActivations(emptyList(), emptyList()), ClassificationModelActivations(listOf("4101"), listOf("4201"))),
            provider.classificationModelActivations.take(2).toList(),
        )
        assertEquals(listOf(mapOf("userId" to "user-1", "userCohorts" to listOf(11.0, 12.0))), requests())
    }

    @Test
    fun cohortsSettleForTheConfiguredDebounceAndANewUserAsksAgain() = runBlocking {
        val provider = ClmProvider(userIds, config, api, queryStates, scope)
        val cohorts = mutableListOf<List<String>>()
        val collecting = launch { provider.classificationModelCohorts.collect { cohorts.add(it) } }
        // Gives the collector time to subscribe before the cohorts change.
        delay(100)
        queryStates.onNext(cohorts("13"))
        // Sent straight after "13", within the settle time, so only 14 and 15 are ever requested.
        queryStates.onNext(cohorts("14", "15"))
        withTimeout(5000) { while (cohorts.size < 2) delay(20) }
        userIds.onNext("user-2")
        withTimeout(5000) { while (cohorts.size < 3) delay(20) }
        collecting.cancel()
        // The first value is empty. The new user gets the same answer, and it is still emitted as
        // a third element, so repeated values are not dropped.
        assertEquals(listOf(emptyList(), listOf("4001"), listOf("4001")), cohorts)
        // Both requests carry cohorts 14 and 15. The request for "user-2" is triggered by the user
        // id change alone.
        assertEquals(listOf("user-1" to listOf(14.0, 15.0), "user-2" to listOf(14.0, 15.0)), requests().map { (it as Map<*, *>)["userId"] to it["userCohorts"] })
    }
}
