/*
 * Converts string lists to JSON arrays for Room and back, through a Moshi adapter built on first
 * use.
 */
package converters

import androidx.room.TypeConverter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/** String lists are stored as JSON arrays. */
object StringListConverter {
    private val adapter by lazy {
        Moshi.Builder().build().adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java))
    }

    @TypeConverter
    @JvmStatic
    fun fromList(list: List<String>?): String? = list?.let(adapter::toJson)

    /**
     * A null column reads back as an empty list, so a list stored as null comes back empty.
     */
    @TypeConverter
    @JvmStatic
    fun toList(json: String?): List<String> = json?.let(adapter::fromJson) ?: emptyList()
}
