/*
 * Keeps deleting aliases as they expire. Each alias list from the DAO becomes a timer set for the
 * earliest expiry in that list. When the timer fires, aliases expired by that time are deleted and
 * their names are logged. A new list replaces any pending timer, so the wait is always based on
 * the latest data. An error is logged and then ends the returned Completable.
 */
package alias

import db.AliasDao
import model.AliasEntity
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import app.logging.Logger
import java.util.concurrent.TimeUnit

internal class AliasExpiryTask(
    private val dao: AliasDao,
    private val logger: Logger,
    private val currentTimeFunc: () -> Long,
) {
    /**
     * distinctUntilChanged ignores a list equal to the previous one, and switchMap drops the
     * pending timer whenever a changed list arrives.
     */
    fun run(): Completable = dao.getAliases()
        .distinctUntilChanged()
        .switchMap { EarliestExpiryLookup(currentTimeFunc).lookup(it) }
        .doOnNext(::deleteExpiredAliases)
        .doOnError { logger.log(it, ExpiryErrorMessage) }
        .subscribeOn(Schedulers.io())
        .ignoreElements()

    // Deletes the aliases that expired by the given time and logs which ones were removed
    private fun deleteExpiredAliases(earliestExpiry: Long) {
        val aliases = dao.deleteAliasesExpiredBefore(earliestExpiry)
        logger.log(message = AliasesDeletedMessage(aliases))
    }

    private class EarliestExpiryLookup(private val currentTimeFunc: () -> Long) {
        fun lookup(aliases: List<AliasEntity>): Flowable<Long> {
            // For example, with expiries 5000 and 3000 and a current time of 1000, the timer waits
            // 2000 ms and then emits 3000; a past expiry gives a negative delay, which RxJava's
            // timer treats as zero.
            val earliestExpiry = aliases.asSequence().mapNotNull(AliasExpiryMillis) // Convert to millis and ignore aliases with no expiry
                .minOrNull() ?: return Flowable.empty()
            return Flowable.timer(earliestExpiry - currentTimeFunc(), TimeUnit.MILLISECONDS)
                .map { earliestExpiry } // Once the delay is over, emit the earliest expiry time
        }
    }

    private object AliasExpiryMillis : (AliasEntity) -> Long? {
        override fun invoke(alias: AliasEntity) = alias.expiry?.time
    }

    private class AliasesDeletedMessage(private val aliases: List<String>) : () -> String {
        override fun invoke() = "Aliases deleted due to expiry: " + aliases.joinToString { it }
    }

    private object ExpiryErrorMessage : () -> String {
        override fun invoke() = "Error while handling alias expiry"
    }
}

private fun AliasDao.getAliases() = aliases()
