/*
 * Reads the stored aliases, skips the run when there are none, and turns them into AliasIdentity
 * entries with dense priority ranks before sending them with the current user id to the identify
 * API. On success the returned id replaces the stored user id, and each alias is recorded as
 * published in the debug recorder. On failure each alias is recorded with the HTTP status, when
 * there is one, and the error is swallowed so the Completable still completes.
 */
package alias

import app.logging.Logger
import app.network.NetworkErrorHandler
import app.errors.logAndMapResult
import app.errors.logObservableErrors
import app.errors.logSingleListItems
import com.welredor.android.identify.api.IdentifyApi
import com.welredor.android.identify.api.model.AliasIdentity
import com.welredor.android.identify.api.model.IdentifyBody
import db.AliasDao
import debug.AliasPublished
import debug.DebugActionRecorder
import debug.ErrorResponse
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.rxkotlin.zipWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import model.AliasEntity
import retrofit2.HttpException

/**
 * Publishes aliases to backend
 */
internal class AliasPublisher(
    private val api: IdentifyApi,
    private val dao: AliasDao,
    private val userIdStorage: UserIdProvider,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger,
    private val debugActionRecorder: DebugActionRecorder,
    private val scope: CoroutineScope
) {
    /**
     * Errors from the identify call are turned into completion by onErrorComplete, so callers do
     * not see network or HTTP failures here.
     */
    fun publishAliases(): Completable {
        // The ranks sent are positions, not the stored values: priorities 5, 5, 2 and null sort
        // into groups 2, 5, null, which get ranks 0, 1 and 2, so both priority-5 aliases are sent
        // with rank 1.
        return dao.aliases()
            .filter { aliases -> aliases.isNotEmpty() }
            .logObservableErrors(logger, "retrieving identities")
            .logSingleListItems(logger, "Attempting to publish aliases")
            .map { aliases ->
                // Groups sharing a priority get one index; entries without a priority come last
                aliases.groupBy { aliasEntity ->
                    aliasEntity.priority
                }.toList()
                    .sortedWith(compareBy(nullsLast()) { pair ->
                        pair.first
                    })
                    .flatMapIndexed { priority, (_, aliases) ->
                        aliases.map { aliasEntity ->
                            AliasIdentity(
                                aliasEntity.tag,
                                aliasEntity.name,
                                priority
                            )
                        }
                    }
            }
            .flatMapCompletable { aliases ->
                api.identify(IdentifyBody(userIdStorage.currentUserId(), aliases))
                    .compose(networkErrorHandler.retryWhenConnected())
                    .compose(networkErrorHandler.logError { "Cannot identify aliases (userId: ${userIdStorage.currentUserId()}, aliases: ${aliases.toString()}" })
                    .zipWith(Single.just(aliases))
                    .doOnSuccess {
                        // zipWith pairs the API response (first) with the list that was sent
                        // (second).
                        val response = it.first
                        logger.info { "Identified alias: ${response.id}" }
                        // The id the server returns becomes the user id sent with the next
                        // publish.
                        userIdStorage.updateUserId(response.id)
                        aliases.forEach {
                            // Recording is launched on the given scope, so it does not block the
                            // Rx chain and may finish after the Completable has completed.
                            this.scope.launch {
                                debugActionRecorder.recordAlias(it.tag, it.identity, it.priority, AliasPublished)
                            }
                        }
                    }
                    .logAndMapResult(logger) { (_, aliases) ->
                        "Identified user with aliases: ${aliases.joinToString(", ") { it.identity }}"
                    }
                    .doOnError { throwable ->
                        logger.error(throwable) { "Error publishing alias" }
                        // The code is null for errors that are not HttpException, and a null
                        // message is recorded as an empty string.
                        val code = (throwable as? HttpException)?.code()
                        aliases.forEach {
                            this.scope.launch {
                                debugActionRecorder.recordAlias(it.tag, it.identity, it.priority, ErrorResponse(code, throwable.message ?: ""))
                            }
                        }
                    }
                    .ignoreElement()
                    .onErrorComplete()
            }
    }
}

/**
 * Exposes the entity's alias field under the name passed to AliasIdentity.
 */
private val AliasEntity.name get() = alias

/**
 * Short wrappers around the UserIdProvider getter and setter.
 */
private fun UserIdProvider.currentUserId() = getUserId()

private fun UserIdProvider.updateUserId(id: String) = setUserId(id)

/**
 * Typed helper so the singleErrorHandler transformer can be composed onto the Single returned by
 * identify.
 */
private fun <T : Any> NetworkErrorHandler.logError(errorMessageFunc: () -> String) = singleErrorHandler<T>(false, errorMessageFunc)
