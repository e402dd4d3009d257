package model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/** Third-party segments that were used for a user, to be reported to the API. */
@Entity(tableName = "tpd_usage")
data class TpdUsage(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val time: Date?,
    val userId: String?,
    val tpdSegments: Map<String, Any?>,
)
