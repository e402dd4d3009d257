package model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * One row of `events`. A row with no user id is not yet processed; [remoteId] (column welredorId)
 * holds the publish status: "UNPUBLISHED", "INVALID" or the server's view id.
 */
@Entity(tableName = "events")
data class EventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val userId: String?,
    val name: String,
    val time: Date,
    val sessionId: String?,
    val visitId: String?,
    val segments: List<String>,
    val properties: Map<String, Any?>,
    @ColumnInfo(name = "welredorId") val remoteId: String = "UNPUBLISHED",
)
