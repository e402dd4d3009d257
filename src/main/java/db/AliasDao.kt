package db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import io.reactivex.Flowable
import model.AliasEntity

@Dao
abstract class AliasDao {
    @Query("SELECT * FROM aliases")
    abstract fun aliases(): Flowable<List<AliasEntity>>

    /** Stores the aliases, each replacing the one stored under its tag. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAliases(vararg aliases: AliasEntity): List<Long>

    @Query("DELETE FROM aliases WHERE tag = :tag")
    abstract fun deleteAlias(tag: String): Int

    /** Deletes the aliases that expire at or before [time] (epoch milliseconds) and gives their tags. */
    @Transaction
    open fun deleteAliasesExpiredBefore(time: Long): List<String> =
        expiredTags(time).also { deleteExpired(time) }

    /**
     * A row with a null expiry never matches, so it never expires.
     */
    @Query("SELECT tag FROM aliases WHERE expiry <= :time")
    protected abstract fun expiredTags(time: Long): List<String>

    @Query("DELETE FROM aliases WHERE expiry <= :time")
    protected abstract fun deleteExpired(time: Long): Int
}
