package app.errors

import functional.Maybe
import functional.orElse
import functional.toMaybe
import io.reactivex.Completable
import io.reactivex.Single
import java.util.concurrent.atomic.AtomicInteger

internal object CompletableMerger {

    /**
     * Merges [sources] into one Completable. Each source's error is caught and wrapped in a [Maybe]
     * instead of failing the merge; the result then fails with a wrapped error or completes.
     */
    fun merge(vararg sources: Completable): Completable {
        // One count per source; with no sources the counter starts at zero and the predicate never
        // sees zero.
        val remainingSources = AtomicInteger(sources.size)

        // The result is true only when the last source finishes and one has failed, so only that
        // final outcome can pass the filter.
        val predicate = { maybeThrowable: Maybe<out Throwable> ->
            val remaining = remainingSources.decrementAndGet()
            remaining == 0 && maybeThrowable.isPresent
        }

        // A wrapped error becomes a failing Completable; otherwise the result completes.
        val errorToCompletable = { maybeThrowable: Maybe<out Throwable> ->
            maybeThrowable.map(Completable::error) orElse Completable::complete
        }

        // Each source's failure is turned into a value, so one failing source does not end the
        // merge early.
        val outcomes = sources.map { it.toSingleDefault<Maybe<Throwable>>(Maybe.empty()).onErrorReturn { error -> error.toMaybe() } }
        return Single.merge(outcomes)
            // Each outcome carries the first error so far, so the last one holds any error.
            .scan { first, next -> if (first.isPresent) first else next }
            .filter(predicate)
            .flatMapCompletable(errorToCompletable)
    }
}
