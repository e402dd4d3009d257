package model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/** An identity that an alias provider gave under [tag]; one per tag. */
@Entity(tableName = "aliases")
data class AliasEntity(
    @PrimaryKey val tag: String,
    val alias: String,
    val priority: Int?,
    val expiry: Date?,
)
