/*
 * Checks the database's event store and the migration of an older database file. One test inserts
 * events under a capacity that evicts the oldest, then checks the size, unprocessed and pending
 * queries and the update count. The other writes a version 2 file with the SDK's own events table
 * and one row. It then opens that file through the SDK's database factory on a worker thread and
 * reads from the event, alias and metric tables.
 */
package app.events.dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import com.welredor.android.common.room.WelredorDb
import model.AliasEntity
import model.EventEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdk.core.createDatabase
import java.util.Date
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * In memory, and allowMainThreadQueries lets the test's blocking calls run on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, WelredorDb::class.java).allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    private fun event(name: String, time: Long) =
        EventEntity(userId = null, name = name, time = Date(time), sessionId = null, visitId = "v", segments = listOf("1"), properties = mapOf("k" to "v"))

    @Test
    fun eventsAreStoredUpToTheirCapacityAndCounted() {
        val dao = db.eventDao()
        dao.addEvents(2, event("a", 1), event("b", 2))
        // The capacity is 2, so adding "c" evicts "a", the event with the oldest time.
        dao.addEvents(2, event("c", 3))
        assertEquals(2, dao.size())
        assertEquals(2, dao.observeSize().blockingFirst())
        assertTrue(dao.hasUnprocessedEvents().blockingFirst())

        // the oldest goes to make room
        val stored = dao.loadUnprocessedEvents().blockingGet()
        assertEquals(listOf("b", "c"), stored.map { it.name })
        assertEquals(mapOf("k" to "v"), stored[0].properties)
        // updateEvents returns the number of rows it changed, here both.
        assertEquals(2, dao.updateEvents(stored.map { it.copy(userId = "u", sessionId = "s") }))
        // Once both events have a user and a session they both count as pending.
        assertEquals(2, dao.observePendingCount().blockingFirst())
    }

    @Test
    fun anOlderDatabaseIsMigratedWithItsEvents() {
        // The parent directory is created first so that SQLite can create the file.
        val file = context.getDatabasePath("old.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            // Builds the events table from the SDK's own table definition, so the inserted row
            // fits the columns the migration expects.
            it.execSQL(WelredorDb.TABLES.getValue("events"))
            it.execSQL(
                "INSERT INTO events (name, time, visitId, segments, properties, welredorId) VALUES (?, ?, ?, ?, ?, ?)",
                arrayOf("Kept", 1, "v", "[\"1\"]", "{\"k\":\"v\"}", "UNPUBLISHED"),
            )
            // Version 2 makes the factory treat the file as older and run its migrations on open.
            it.version = 2
        }
        // as the SDK opens its database, off the main thread
        var read: List<Any>? = null
        // join waits for the thread, so read is set before the assertion.
        thread {
            val migrated = createDatabase(context, "old")
            migrated.aliasDao().insertAliases(AliasEntity("t", "a", null, null))
            read = migrated.eventDao().loadUnprocessedEvents().blockingGet().map { it.name } +
                migrated.aliasDao().aliases().blockingFirst().map { it.alias } + migrated.metricDao().batchSize
            migrated.close()
        }.join()
        // One list holds the migrated event's name, the inserted alias and the metric batch size
        // 0, showing all three tables work after migration.
        assertEquals(listOf("Kept", "a", 0), read)
    }
}
