/*
 * Publishes stored third-party usages whenever the device is connected. publish() turns
 * connectivity into a connected flag and starts doPublishUsages on each change to connected. A
 * change to disconnected cancels the run in progress. Each usage is sent on its own by
 * publishUsage, whose errors are swallowed so one failure does not stop the others.
 */
package thirdparty

import android.database.sqlite.SQLiteBlobTooBigException
import app.errors.isClientError
import app.errors.logSingleListItems
import app.logging.Logger
import app.network.ConnectivityStatusProvider
import app.network.ConnectivityStatusProvider.ConnectionType
import app.network.NetworkErrorHandler
import model.TpdUsage as ThirdPartyUsage
import app.usage.TpdUsageDao as UsageDao
import com.welredor.android.thirdparty.api.ThirdPartyDataApi
import com.welredor.android.thirdparty.api.model.ThirdPartyDataUsageBody
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import org.reactivestreams.Publisher
import retrofit2.HttpException

// Queries the usages in the DAO and publishes them to the API. Usages that were published, or that
// failed with a client error, are deleted from the DAO; any other failure leaves them for later.
internal class ThirdPartyUsagePublisher(
    private val api: ThirdPartyDataApi,
    private val dao: UsageDao,
    private val networkConnectivityProvider: ConnectivityStatusProvider,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger
) {
    /**
     * Switching from Wi-Fi to cellular maps to true both times, so publishing does not restart; a
     * false value completes at once and disposes any run in progress.
     */
    internal fun publish(): Completable {
        return networkConnectivityProvider.connectionType()
            .map(NotDisconnectedFilter())
            .distinctUntilChanged()
            .switchMapCompletable {
                when (it) {
                    true -> doPublishUsages()
                    false -> Completable.complete()
                }
            }
    }

    /**
     * Each non-empty list the DAO emits is flattened, and its usages are published concurrently by
     * flatMapCompletable.
     */
    private fun doPublishUsages(): Completable {
        return dao.usages()
            .doOnError {
                // An oversized row wipes every stored usage. BlobTooBigRecovery then ends the read
                // as empty instead of failing, while other errors still propagate.
                if (it is SQLiteBlobTooBigException) {
                    // Clear dao
                    dao.clear()
                }
            }
            .onErrorResumeNext(BlobTooBigRecovery())
            .filter(NonEmptyFilter())
            .logSingleListItems(logger, "Attempting to publish usages")
            .flatMapCompletable { usageList ->
                Observable.fromIterable(usageList)
                    .flatMapCompletable {
                        publishUsage(it)
                    }
            }
    }

    private fun publishUsage(usage: ThirdPartyUsage): Completable {
        // fromCallable builds the body only on subscription, so an exception thrown while building
        // it travels the same error path as a failed request.
        return Single.fromCallable {
            toRequestBody(usage)
        }
            .flatMapCompletable { body ->
                api.reportUsage(body)
            }
            .toSingleDefault(true)
            .compose(networkErrorHandler.singleTransformer())
            .ignoreElement()
            .doOnError {
                // A client error is dropped like a success, so the usage will not be sent again;
                // other errors leave it in place for a later attempt.
                if (it is HttpException && isClientError(it.code())) {
                    dao.deleteUsage(usage)
                }
            }
            .doOnComplete { dao.deleteUsage(usage) }
            .compose(networkErrorHandler.completableHandler { "Error publishing tpd usage: $usage" })
            .onErrorComplete()
    }

    companion object {
        private fun toRequestBody(thirdPartyUsage: ThirdPartyUsage): ThirdPartyDataUsageBody {
            return ThirdPartyDataUsageBody(
                thirdPartyUsage.id,
                thirdPartyUsage.date,
                thirdPartyUsage.data as Map<String, Map<String, List<String>>>
            )
        }
    }
}

/**
 * Used with onErrorResumeNext: a SQLiteBlobTooBigException becomes an empty Flowable, and any
 * other Throwable is re-emitted.
 */
private object BlobTooBigRecovery {
    operator fun invoke(): (Throwable) -> Publisher<List<ThirdPartyUsage>> {
        return {
            if (it is SQLiteBlobTooBigException) {
                Flowable.empty()
            } else {
                Flowable.error(it)
            }
        }
    }
}

private object NonEmptyFilter {
    operator fun invoke(): (List<ThirdPartyUsage>) -> Boolean {
        return { it.isNotEmpty() }
    }
}

private object NotDisconnectedFilter {
    operator fun invoke(): (ConnectionType) -> Boolean {
        return { connectionType ->
            connectionType != ConnectionType.NOT_CONNECTED
        }
    }
}

private fun ConnectivityStatusProvider.connectionType() = observe()

private fun UsageDao.usages() = observeUsages()

private fun UsageDao.clear() = deleteAll()

/**
 * retryWhenConnected works on a Single, which is why publishUsage wraps the report in
 * toSingleDefault(true) and then drops the value.
 */
private fun NetworkErrorHandler.singleTransformer() = retryWhenConnected<Boolean>()

/**
 * Errors are handled here first, and onErrorComplete after it ends each usage quietly.
 */
private fun NetworkErrorHandler.completableHandler(errorMessageFunc: () -> String) =
    completableErrorHandler(false, errorMessageFunc)

private fun isClientError(code: Int) = code.isClientError()

private val ThirdPartyUsage.date get() = time

private val ThirdPartyUsage.data get() = tpdSegments
