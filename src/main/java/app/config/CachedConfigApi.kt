package app.config

import app.errors.StateRepository
import com.welredor.android.config.api.ConfigApi
import com.welredor.android.config.api.model.SdkConfiguration
import app.errors.isServerError
import functional.getOrElse
import functional.toMaybe
import io.reactivex.Single
import retrofit2.HttpException
import java.io.IOException

/**
 * Decorates a ConfigApi so each fetched configuration is stored per workspace and reused when a
 * later fetch fails with a recoverable error.
 */
internal class CachedConfigApi(
    private val api: ConfigApi,
    private val repository: StateRepository<SdkConfiguration>
) : ConfigApi {

    /**
     * A successful response overwrites the stored copy for this workspace before it reaches the
     * subscriber.
     */
    override fun getConfiguration(workspaceId: String): Single<SdkConfiguration> =
        api.getConfiguration(workspaceId)
            .doOnSuccess { repository[workspaceId] = it }
            .onErrorResumeNext { throwable -> handleError(workspaceId, throwable) }

    /**
     * Clear the configuration associated with the given [workspaceId]
     */
    fun clearConfiguration(workspaceId: String) {
        // Setting null removes the entry, so a later recoverable failure for this workspace passes
        // the error on.
        repository[workspaceId] = null
    }

    // Recoverable errors fall back to the stored configuration, any other error is passed on
    private fun handleError(workspaceId: String, throwable: Throwable): Single<SdkConfiguration> =
        throwable.toMaybe()
            .filter { throwable.isRecoverableError() }
            .flatMap { repository[workspaceId].toMaybe() }
            .map { Single.just(it) }
            .getOrElse { Single.error(throwable) }
}

/** A failure to reach the server, or the server's own failure, that a stored copy may stand in for. */
private fun Throwable.isRecoverableError() =
    this is IOException || (this is HttpException && code().isServerError())
