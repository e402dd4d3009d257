/*
 * Stores or removes aliases for a tag through the DAO, depending on whether an identity is
 * present. Each write runs asynchronously on the Rx IO scheduler and is subscribed straight away.
 * `store` discards the returned Disposable, so callers get no result. A present identity whose
 * expiry is already reached triggers a delete instead of an insert. Outcomes go to the error
 * reporter on failure, or to a debug log plus a debug action recorded on the coroutine scope on
 * success.
 */
package alias

import app.logging.Logger
import app.reporting.ErrorReporter
import debug.DebugActionRecorder
import debug.Identification
import functional.Absent
import functional.Maybe
import functional.Present
import model.AliasEntity
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import db.AliasDao
import java.util.Date

internal class AliasStorage(
    private val dao: AliasDao,
    private val errorReporter: ErrorReporter,
    private val logger: Logger,
    private val debugActionRecorder: DebugActionRecorder,
    private val scope: CoroutineScope,
    private val currentTimeFunc: () -> Long
) : AliasReporter {

    override fun store(identity: Maybe<String>, tag: String, priority: Int?, expiry: Date?) {
        when (identity) {
            is Present -> {
                // This check throws to the caller synchronously, before any IO starts; a null
                // priority counts as 0 and passes, while -1 throws IllegalArgumentException.
                require((priority ?: 0) >= 0) { "Priority must be greater than or equal to zero" }
                // Identity and tag are capped at 2048 characters before being stored
                persistAlias(
                    identity = identity.value.take(2048),
                    tag = tag.take(2048),
                    priority = priority,
                    expiry = expiry
                )
            }
            is Absent -> {
                // An absent identity means the alias stored under this tag is removed rather than
                // replaced.
                deleteIdentity(tag)
            }
        }.let { }
    }

    /**
     * Subscribing here starts the delete at once; failures go to the error reporter and completion
     * is only logged.
     */
    private fun deleteIdentity(tag: String): Disposable {
        return deleteAlias(tag)
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { errorReporter.report("Unable to delete identity for $tag", it) },
                onComplete = { logger.debug { "Deleted identity for $tag" } }
            )
    }

    /**
     * The DAO call is deferred until subscription, and its return value is discarded.
     */
    private fun deleteAlias(tag: String): Completable {
        return Completable
            .fromCallable { dao.deleteAlias(tag) }
            .subscribeOn(Schedulers.io())
    }

    private fun persistAlias(identity: String, tag: String, priority: Int?, expiry: Date?): Disposable {
        return when {
            // Because the test is `!after`, an expiry equal to the current time counts as expired:
            // with currentTimeFunc returning 1000, Date(1000) takes this branch and deletes the
            // tag's existing alias instead of inserting.
            expiry != null && !expiry.after(Date(currentTimeFunc.invoke())) -> {
                // Completion is turned into a Single of Expired so both branches share one
                // Single<ExpiryState> and one subscriber.
                deleteAlias(tag)
                    .toSingle { ExpiryState.Expired }
            }

            else -> {
                // The inserted row ids are dropped by the map; only the Success state reaches the
                // subscriber.
                insertAlias(
                    identity = identity,
                    tag = tag,
                    priority = priority,
                    expiry = expiry
                )
                    .map { ExpiryState.Success }
            }
        }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    errorReporter.report(
                        "Unable to persist identity for $tag: $identity - priority ${priority
                            ?: "Lowest"}; expires ${expiry ?: "Never"}",
                        it
                    )
                },
                onSuccess = { result ->
                    when (result) {
                        ExpiryState.Expired -> {
                            logger.debug {
                                "Unable to persist identity due to being past expiry for $tag: $identity - priority ${priority
                                    ?: "Lowest"}; expires ${expiry ?: "Never"}"
                            }

                            // Recording is launched on the scope without waiting, so it can finish
                            // after this callback returns.
                            scope.launch {
                                debugActionRecorder.record(
                                    identity,
                                    tag,
                                    priority,
                                    expiry,
                                    Identification.InsertionResult.AlreadyExpired
                                )
                            }
                        }
                        else -> {
                            logger.debug {
                                "Persisted identity for $tag: $identity - priority ${priority ?: "Lowest"}; expires ${expiry
                                    ?: "Never"}"
                            }

                            scope.launch {
                                debugActionRecorder.record(
                                    identity,
                                    tag,
                                    priority,
                                    expiry,
                                    Identification.InsertionResult.Success
                                )
                            }
                        }
                    }
                }
            )
    }

    private fun insertAlias(
        identity: String,
        tag: String,
        priority: Int?,
        expiry: Date?
    ): Single<List<Long>> {
        // Deferred until subscribed; it sets no scheduler itself and relies on persistAlias to
        // move the work to IO.
        return Single.fromCallable {
            dao.insertAliases(
                AliasEntity(
                    tag = tag,
                    alias = identity,
                    priority = priority,
                    expiry = expiry
                )
            )
        }
    }

    companion object {}

    /**
     * Lets the single subscriber in persistAlias tell an insert apart from a delete caused by
     * expiry.
     */
    enum class ExpiryState {
        Success,
        Expired
    }
}
