/*
 * Tests how aliases are stored, expired and published, using a fake backend under Robolectric.
 * Aliases reach the DAO in two ways: from an AliasProvider through AliasProviderListener, or
 * directly through AliasReporter.store. AliasPublisher.publishAliases posts them to /api/identify
 * and adopts the user id the server answers with. Every store and publish outcome is written to
 * the recorder as a text line. Storing, publishing and recording run on GlobalScope, so the tests
 * poll with backend.await instead of asserting at once.
 */
package alias

import com.welredor.android.identify.api.IdentifyApi
import com.welredor.android.identity.AliasProvider
import debug.DebugActionRecorder
import debug.ErrorResponse
import debug.Identification
import debug.ServerResponse
import functional.Absent
import functional.Present
import kotlinx.coroutines.GlobalScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdktest.Backend
import sdktest.Stored
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class IdentityTest {
    private val backend = Backend()
    private val dao = backend.db.aliasDao()
    /**
     * A copy-on-write list, because the recorder appends from coroutines on other threads while
     * backend.await reads the list on the test thread.
     */
    private val recorded: MutableList<String> = CopyOnWriteArrayList()
    private val recorder = object : DebugActionRecorder {
        override suspend fun record(identity: String, tag: String, priority: Int?, expiry: Date?, result: Identification.InsertionResult) {
            // Produces lines such as "phone=old AlreadyExpired": the tag, the identity and the
            // insertion result.
            recorded += "$tag=$identity $result"
        }

        override suspend fun recordAlias(tag: String, identity: String, priority: Int, response: ServerResponse) {
            recorded += "$tag=$identity#$priority ${response.status}${(response as? ErrorResponse)?.code ?: ""}"
        }
    }
    /**
     * The lambda's "user-1" is the user id the tests see until a server answer replaces it, and it
     * stays after a refused identify.
     */
    private val userIds = UserIdStore(Stored(), backend.logger) { "user-1" }
    /**
     * The clock is compared with each alias's expiry, so a Date before now is never stored.
     */
    private val storage = AliasReporter.create(dao, backend.reporter, backend.logger, recorder, GlobalScope, System::currentTimeMillis)
    private val publisher = AliasPublisher(backend.api<IdentifyApi>(), dao, userIds, backend.errorHandler, backend.logger, recorder, GlobalScope)

    /**
     * Opens setAlias and clearAlias to the tests so a provider's alias can be changed after it is
     * registered.
     */
    private class Provider(tag: String) : AliasProvider(tag) {
        fun set(alias: String) = setAlias(alias)
        fun clear() = clearAlias()
    }

    @After
    fun stop() = backend.close()

    /**
     * Reads the first emission of the DAO's alias stream as a tag-to-alias map.
     */
    private fun aliases() = dao.aliases().blockingFirst().associate { it.tag to it.alias }

    @Test
    fun anAliasFromAProviderIsPublishedAndTheUserIdTheServerAssignsIsAdopted() {
        // the server already knows this email as another user's
        backend.server.identities["email" to "a@example.com"] = "user-known"
        val provider = Provider("email")
        provider.set("a@example.com")
        // The alias was set before registering, yet it is still stored and published, so
        // registering picks up a value the provider already holds.
        provider.register(AliasProviderListener(storage, backend.reporter))
        backend.start(publisher.publishAliases())

        backend.await("adopted user id") { userIds.getUserId().takeIf { it == "user-known" } }
        val body = backend.server.posted("/api/identify").first() as Map<*, *>
        assertEquals("user-1", body["userId"])
        // Numbers come back from the posted JSON as doubles. The only alias, which was stored
        // without a priority, is sent with priority 0.
        assertEquals(listOf(mapOf("tag" to "email", "identity" to "a@example.com", "priority" to 0.0)), body["aliases"])
        assertEquals("user-known", userIds.observeUserId().blockingFirst())
        backend.await("recorded") { recorded.takeIf { "email=a@example.com#0 Succeeded" in it } }
    }

    @Test
    fun anAliasGoesAtItsExpiryAndOneAlreadyExpiredIsNotStored() {
        val now = System.currentTimeMillis()
        // The expiry task runs for the whole test and deletes aliases as their expiry passes.
        backend.start(AliasExpiryTask(dao, backend.logger, System::currentTimeMillis).run())
        storage.store(Present("ad-1"), "aaid", null, Date(now + 600))
        storage.store(Present("a@example.com"), "email", 2, null)
        storage.store(Present("old"), "phone", null, Date(now - 1))
        // Both are stored within the 600 ms before "aaid" expires. The already-expired "phone"
        // never appears.
        backend.await("both stored") { aliases().takeIf { it.size == 2 } }

        assertEquals(mapOf("email" to "a@example.com"), backend.await("expired alias gone") { aliases().takeIf { it.size == 1 } })
        backend.await("recorded") { recorded.takeIf { "phone=old AlreadyExpired" in it } }
        // A negative priority is rejected at the call itself, before anything is stored.
        assertThrows(IllegalArgumentException::class.java) { storage.store(Present("x"), "aaid", -1, null) }
        // Absent for a tag deletes that tag's alias.
        storage.store(Absent, "email", null, null)
        backend.await("cleared alias gone") { aliases().takeIf { it.isEmpty() } }
    }

    @Test
    fun aClearedProviderAliasIsDeletedAndAliasesArePublishedByPriorityRank() {
        val provider = Provider("aaid")
        provider.register(AliasProviderListener(storage, backend.reporter))
        provider.set("ad-1")
        storage.store(Present("a@example.com"), "email", 5, null)
        storage.store(Present("555"), "phone", 1, null)
        backend.await("stored") { aliases().takeIf { it.size == 3 } }
        backend.start(publisher.publishAliases())

        // Waits for a posted body rather than taking the first one, because publishing starts only
        // after the three aliases are stored.
        val sent = backend.await("identify") { backend.server.posted("/api/identify").lastOrNull() as Map<*, *>? }
        // priorities 1 and 5 rank 0 and 1; the provider's alias, with none, comes last
        assertEquals(setOf(listOf("phone", 0.0), listOf("email", 1.0), listOf("aaid", 2.0)),
            (sent["aliases"] as List<*>).map { (it as Map<*, *>).let { a -> listOf(a["tag"], a["priority"]) } }.toSet())
        // Clearing the provider's alias removes the row for its tag from the DAO.
        provider.clear()
        backend.await("cleared") { aliases().takeIf { "aaid" !in it } }
    }

    @Test
    fun aRefusedIdentifyIsRecordedAndTheNextAliasChangeIsStillPublished() {
        // Every identify call is answered with 400 from here on, so the first publish is refused.
        backend.server.fail("/api/identify", 400)
        storage.store(Present("a@example.com"), "email", null, null)
        backend.start(publisher.publishAliases())
        backend.await("refusal recorded") { recorded.takeIf { "email=a@example.com#0 Failed400" in it } }
        // A refused identify leaves the user id unchanged.
        assertEquals("user-1", userIds.getUserId())

        // Registered before the new alias is stored, so the post that the change triggers gets
        // "user-b" back. This shows that publishing is still running after the failure.
        backend.server.identities["email" to "b@example.com"] = "user-b"
        storage.store(Present("b@example.com"), "email", null, null)
        backend.await("adopted user id") { userIds.getUserId().takeIf { it == "user-b" } }
    }
}
