/*
 * Room access to the tpd_usage table for counting, inserting, deleting and observing stored
 * usages. insertWithLimit runs its latest-row lookup, count and insert in one transaction, so the
 * checks and the insert see the same rows.
 */
package app.usage

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import io.reactivex.Flowable
import model.TpdUsage
import java.io.IOException

@Dao
abstract class TpdUsageDao {
    @Query("SELECT COUNT(*) from tpd_usage")
    protected abstract fun countUsages(): Int

    @Insert
    protected abstract fun insertUsage(usage: TpdUsage): Long

    @Query("SELECT * from tpd_usage WHERE userId = :userId ORDER BY time DESC LIMIT 1")
    @Throws(IOException::class)
    protected abstract fun getLatestForUser(userId: String): List<TpdUsage>

    @Delete
    abstract fun deleteUsage(tpdUsage: TpdUsage): Int

    @Query("DELETE FROM tpd_usage")
    abstract fun deleteAll()

    @Query("SELECT * from tpd_usage ORDER BY time ASC")
    abstract fun observeUsages(): Flowable<List<TpdUsage>>

    /**
     * Stores [usage] unless [limit] usages are already waiting or it repeats the user's latest
     * segments; gives the ids stored.
     */
    @Transaction
    @Throws(IOException::class)
    open fun insertWithLimit(limit: Int, usage: TpdUsage): List<Long> {
        // This is null when the usage has no userId or the user has no stored row. The query's
        // time DESC with LIMIT 1 gives the newest row.
        val latest = usage.userId?.let { getLatestForUser(it).firstOrNull() }
        return if (countUsages() >= limit || latest?.tpdSegments == usage.tpdSegments) emptyList() else listOf(insertUsage(usage))
    }
}
