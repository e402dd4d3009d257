package db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import model.ErrorRecord
import java.util.Date

@Dao
abstract class ErrorDao {
    /** The errors not yet taken by the API, oldest first. */
    @Query("SELECT * FROM errors WHERE submitted = 0 ORDER BY errorDate ASC")
    abstract fun getAll(): Flow<List<ErrorRecord>>

    /**
     * An empty ids list produces "IN ()", which SQLite accepts and which matches nothing.
     */
    @Query("UPDATE errors SET submitted = 1 WHERE id IN (:ids)")
    abstract fun markSubmitted(vararg ids: Long)

    /** Stores [record] while fewer than [limit] errors were recorded since [since]; null once the quota is reached. */
    @Transaction
    open fun insertIfBelowQuota(record: ErrorRecord, since: Date, limit: Int): Long? =
        if (countSince(since) < limit) insert(record) else null

    /**
     * Counts submitted errors as well, so marking errors as sent frees no quota.
     */
    @Query("SELECT COUNT(*) FROM errors WHERE errorDate >= :since")
    protected abstract fun countSince(since: Date): Int

    @Insert
    protected abstract fun insert(record: ErrorRecord): Long
}
