package app.events.dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import app.platform.Platform
import com.welredor.android.internal.errorreporting.db.model.HostApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import com.welredor.android.common.room.WelredorDb
import model.AliasEntity
import model.ErrorRecord
import model.Event2
import model.TpdUsage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val db = Room.inMemoryDatabaseBuilder(context, WelredorDb::class.java).allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    private fun event(name: String, time: Long) =
        Event2(userId = null, name = name, time = Date(time), sessionId = null, visitId = "v", segments = listOf("1"), properties = mapOf("k" to "v"))

    @Test
    fun eventsAreStoredCountedLoadedPendingAndUpdated() {
        val dao = db.eventDao()
        dao.addEvents(2, event("a", 1), event("b", 2))
        dao.addEvents(2, event("c", 3))
        assertEquals(2, dao.size())
        assertEquals(2, dao.observeSize().blockingFirst())
        assertTrue(dao.hasUnprocessedEvents().blockingFirst())

        val stored = dao.observeAllEvents().blockingGet()
        assertEquals(listOf("b", "c"), stored.map { it.name })
        assertEquals(mapOf("k" to "v"), stored[0].properties)
        assertEquals(2, dao.countMatching(stored.map { it.copy(userId = "u", sessionId = "s") }))
        assertEquals(2, dao.observeCapacity().blockingFirst())

        val pending = dao.observePending().blockingGet()
        dao.saveEvent(pending[0].id, Date(10), "view-1")
        dao.saveEvent(pending[1].id, Date(11), "INVALID")
        assertEquals(listOf("view-1"), dao.loadEvents("u").blockingGet().map { it.remoteId })
        assertEquals(0, dao.observePending().blockingGet().size)

        dao.clearSource("u")
        assertEquals(0, dao.size())
    }

    @Test
    fun aliasesAndUsagesAreStoredAndDeleted() {
        val aliases = db.aliasDao()
        aliases.queryAliases(AliasEntity("aaid", "id-1", 1, Date(100)), AliasEntity("email", "a@b", null, null))
        aliases.queryAliases(AliasEntity("aaid", "id-2", 1, Date(200)))
        assertEquals(setOf("id-2", "a@b"), aliases.aliases().blockingFirst().map { it.alias }.toSet())
        assertEquals(listOf("aaid"), aliases.deleteAliasesExpiredBefore(200))
        aliases.deleteAlias("email")
        assertEquals(0, aliases.aliases().blockingFirst().size)

        val usages = db.tpdUsageDao()
        val usage = TpdUsage(time = Date(1), userId = "u", tpdSegments = mapOf("p" to listOf("1")))
        assertEquals(1, usages.insertWithLimit(5, usage).size)
        assertEquals(0, usages.insertWithLimit(5, usage.copy(time = Date(2))).size)
        usages.insertWithLimit(5, usage.copy(userId = "w"))
        val stored = usages.observeUsages().blockingFirst()
        assertEquals(2, stored.size)
        assertEquals(1, usages.deleteUsage(stored[0]))
        usages.deleteAll()
        assertEquals(0, usages.observeUsages().blockingFirst().size)
    }

    @Test
    fun metricsAndErrorsAreKeptUntilSent() {
        val metrics = db.metricDao()
        metrics.recordMetric(10, 2, "client", "sdk_a", 1.0, mapOf("x" to "y"), Date(1))
        metrics.recordMetric(10, 2, "client", "sdk_b", 2.0, emptyMap(), Date(2))
        val context = metrics.observeContexts().blockingFirst().single()
        val stored = metrics.observeMetrics(context.id).blockingFirst()
        assertEquals(listOf("sdk_a", "sdk_b"), stored.map { it.name })
        metrics.submitMetrics(context, stored.take(1))
        assertEquals(1, metrics.batchSize)
        metrics.submitMetrics(context, stored.drop(1))
        assertEquals(0, metrics.observeContexts().blockingFirst().size)

        val errors = db.errorDao()
        val record = ErrorRecord(platform = Platform.Flutter, appSDKVersion = "v1.9.0 (50)", nativeSDKVersion = null, JSSDKVersion = null,
            errorDate = Date(100), userId = null, errorMessage = "m", stackTrace = null, additionalDetails = null,
            hostApp = HostApp("app", "1"), deviceName = null)
        assertTrue(errors.insertIfBelowQuota(record, Date(50), 2) != null)
        errors.insertIfBelowQuota(record, Date(50), 2)
        assertEquals(null, errors.insertIfBelowQuota(record, Date(50), 2))
        val unsent = runBlocking { errors.getAll().first() }
        errors.markSubmitted(unsent[0].id)
        assertEquals(listOf(unsent[1]), runBlocking { errors.getAll().first() })
    }

    @Test
    fun anOlderDatabaseIsMigrated() {
        val file = context.getDatabasePath("old.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL(WelredorDb.TABLES.getValue("events"))
            it.version = 2
        }
        val migrated = Room.databaseBuilder(context, WelredorDb::class.java, "old.db")
            .fallbackToDestructiveMigrationFrom(1)
            .addMigrations(WelredorDb.migration1(), WelredorDb.migration2(), WelredorDb.migration3(), WelredorDb.migration4())
            .allowMainThreadQueries()
            .build()
        migrated.aliasDao().queryAliases(AliasEntity("t", "a", null, null))
        assertEquals(0, migrated.metricDao().batchSize)
        migrated.close()
    }
}
