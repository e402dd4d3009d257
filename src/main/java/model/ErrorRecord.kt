package model

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import app.platform.Platform
import com.welredor.android.internal.errorreporting.db.model.HostApp
import java.util.Date

/** An error of the SDK's own, kept until the error reporting API has taken it. */
@Entity(tableName = "errors")
data class ErrorRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val platform: Platform,
    val appSDKVersion: String?,
    val nativeSDKVersion: String?,
    val JSSDKVersion: String?,
    val errorDate: Date,
    val userId: String?,
    val errorMessage: String,
    val stackTrace: String?,
    val additionalDetails: String?,
    @Embedded val hostApp: HostApp,
    val deviceName: String?,
    val submitted: Boolean = false,
)
