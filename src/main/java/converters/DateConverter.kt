package converters

import androidx.room.TypeConverter
import java.util.Date

/** Dates are stored as epoch milliseconds. */
object DateConverter {
    /**
     * Null passes through in both directions, and no time zone is stored.
     */
    @TypeConverter
    @JvmStatic
    fun fromDate(date: Date?): Long? = date?.time

    @TypeConverter
    @JvmStatic
    fun toDate(millis: Long?): Date? = millis?.let(::Date)
}
