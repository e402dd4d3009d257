/*
 * Sends stored error records to the reporting API. publish collects each non-empty list the DAO
 * emits, and PublishCollector uploads that list as one batch. It marks the records submitted on
 * success, or when the server rejects them with a client-error status.
 */
package errorreporting

import app.errors.isClientError
import app.errors.log
import app.logging.Logger
import app.network.NetworkErrorHandler
import com.welredor.android.internal.errorreporting.api.ErrorsApi
import db.ErrorDao
import model.ErrorRecord
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filter
import retrofit2.HttpException

class ErrorPublisher(
    private val dao: ErrorDao,
    private val api: ErrorsApi,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger
) {

    suspend fun publish() {
        try {
            dao.getAll()
                .filter { it.isNotEmpty() }
                .log(logger, "Attempting to publish errors")
                .collect(PublishCollector())
        } catch (e: Exception) {
            // Cancellation is not logged; any other failure of the flow is logged and publish
            // returns normally.
            if (e !is CancellationException) logger.error(e) { "Error publishing errors" }
        }
    }

    private inner class PublishCollector : FlowCollector<List<ErrorRecord>> {
        override suspend fun emit(value: List<ErrorRecord>) {
            // Every failure is caught so that one batch cannot end the collection, and records
            // that are not marked stay unsubmitted.
            try {
                val response = networkErrorHandler
                    .retryWhenConnectedSuspend {
                        api.reportError(
                            value.map { errorRecord ->
                                ErrorBodyMapper.map(errorRecord)
                            }
                        )
                    }
                // A non-successful response becomes an HttpException so the catch below can tell
                // client-error rejections apart from other failures.
                if (!response.isSuccessful) throw HttpException(response)

                dao.markSubmitted(*value.map { it.id }.toLongArray())
            } catch (e: Throwable) {
                // Errors rejected with a client error status are marked as submitted too
                if (e is HttpException && e.code().isClientError()) {
                    dao.markSubmitted(*value.map { it.id }.toLongArray())
                }
            }
        }
    }
}
