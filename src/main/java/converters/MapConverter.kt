/*
 * Converts property maps to JSON text for Room and back, through one Moshi adapter built on first
 * use. DateAdapter is registered so Date values are written in its format.
 */
package converters

import androidx.room.TypeConverter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.welredor.android.common.moshi.DateAdapter

/** Property maps are stored as JSON objects; numbers read back as doubles. */
object MapConverter {
    /**
     * KotlinJsonAdapterFactory is added last, so Moshi's built-in adapters and DateAdapter are
     * tried before reflection.
     */
    private val adapter by lazy {
        Moshi.Builder()
            .add(DateAdapter)
            .addLast(KotlinJsonAdapterFactory())
            .build()
            .adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
    }

    @TypeConverter
    @JvmStatic
    fun fromMap(map: Map<String, Any?>?): String? = map?.let(adapter::toJson)

    /**
     * A null column reads back as an empty map, not null.
     */
    @TypeConverter
    @JvmStatic
    fun toMap(json: String?): Map<String, Any?> = json?.let(adapter::fromJson) ?: emptyMap()
}
