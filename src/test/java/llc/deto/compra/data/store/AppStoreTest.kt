/*
 * Runs AppStore against a fresh StubServer per test. setUp signs Ana up and creates household
 * Casa, so each test begins signed in with a current list. With Dispatchers.Unconfined, store work
 * runs in the calling thread until it first suspends, so most checks read state right after a
 * call, and waitFor covers work that finishes later. Setting server.offline makes edits queue in
 * the outbox. otherDevice logs the same account in through a second client to read or write the
 * server as another device would.
 */
package llc.deto.compra.data.store

import android.net.Uri
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llc.deto.compra.data.api.JunttoClient
import llc.deto.compra.data.model.AuthState
import llc.deto.compra.data.model.Language
import llc.deto.compra.data.session.SessionStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

/** AppStore joined as the app joins it, against the stubs/ server; store calls run inline (Unconfined). */
@RunWith(RobolectricTestRunner::class)
class AppStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private lateinit var sessions: SessionStore
    private lateinit var store: AppStore

    @Before fun setUp() {
        server = StubServer().start()
        sessions = SessionStore(context)
        store = AppStore(context, sessions, JunttoClient(sessions, server.origin), Dispatchers.Unconfined)
        // English is set so the asserted messages are the English texts.
        store.setLanguage(Language.EN)
        // signUp and createHousehold suspend, so setUp blocks until both have finished.
        runBlocking {
            store.signUp("Ana", "ana@example.com", "password1234")
            store.createHousehold("Ana", "Casa")
        }
    }

    @After fun tearDown() = server.stop()

    private val state get() = store.state.value
    /**
     * Throws if no current item has that name.
     */
    private fun item(name: String) = state.currentItems.first { it.name == name }

    /** Another device of the same household, signed in on its own session. */
    private fun otherDevice(): JunttoClient {
        val other = JunttoClient(SessionStore(context), server.origin)
        other.login("ana@example.com", "password1234")
        return other
    }

    /**
     * Pulls the whole list with a null cursor as device Otro and keeps only the server's item
     * objects.
     */
    private fun serverItems(client: JunttoClient) =
        client.pullSync(state.currentList!!.code, null, "Otro").getAsJsonObject("list").getAsJsonArray("items").map { it.asJsonObject }

    /**
     * Waits on the state flow for the first value that passes check; after 10 seconds, withTimeout
     * throws and fails the test.
     */
    private fun waitFor(check: (UiState) -> Boolean) = runBlocking { withTimeout(10_000) { store.state.first(check) } }

    @Test fun offlineEditsFoldAndReachTheServerLater() {
        // While offline, the add and two toggles of a never-synced item fold into one pending
        // entry. Once back online, loadActiveList drains it, and the server holds Arroz
        // uncompleted.
        server.offline = true
        store.addItem("Arroz")
        store.toggleItem(item("Arroz"))
        store.toggleItem(item("Arroz").id)
        assertEquals(1, state.pendingSyncCount)
        server.offline = false
        runBlocking { store.loadActiveList().join() }
        assertEquals(0, state.pendingSyncCount)
        val sent = serverItems(otherDevice()).single()
        assertEquals("Arroz", sent.str("name"))
        assertEquals(false, sent.bool("completed"))
    }

    @Test fun versionConflictIsParkedThenResolvedBothWays() {
        store.addItem("Leche")
        val other = otherDevice()
        val code = state.currentList!!.code
        // Reads the server's current version first, so the other device's upsert is accepted and
        // moves the version past the one the store's queued edit carries. The note doubles as the
        // entry id.
        fun otherEdit(note: String) {
            val version = serverItems(other).single().int("version")
            other.sync(code, listOf(mapOf("id" to note, "entity" to "item", "operation" to "upsert", "clientUuid" to item("Leche").id,
                "version" to version, "payload" to mapOf("name" to "Leche", "note" to note))), "Otro")
        }
        server.offline = true
        store.updateItem(item("Leche").id, 2.0, "gal", "mine")
        server.offline = false
        otherEdit("theirs")
        // The store's offline edit now meets VERSION_CONFLICT and is parked, which conflictCount
        // counts.
        runBlocking { store.loadActiveList().join() }
        assertEquals(1, store.conflictCount())
        // Keeping the local side resends the parked edit, which completes after the call returns,
        // hence waitFor.
        store.resolveConflicts(true)
        waitFor { store.conflictCount() == 0 && it.pendingSyncCount == 0 }
        assertEquals("mine", serverItems(other).single().str("note"))

        server.offline = true
        store.updateItem(item("Leche").id, 3.0, "gal", "mine again")
        server.offline = false
        otherEdit("theirs again")
        runBlocking { store.loadActiveList().join() }
        assertEquals(1, store.conflictCount())
        // Taking the server side drops the parked edit at once and shows the other device's note.
        store.resolveConflicts(false)
        assertEquals(0, store.conflictCount())
        assertEquals("theirs again", item("Leche").note)
    }

    @Test fun undoOfAClearRestoresTheItemsOnTheServer() {
        store.addItem("Pan")
        store.addItem("Huevos")
        store.toggleItem(item("Pan").id)
        // Only the completed Pan is cleared; undo is then called with the id of the undo the clear
        // offered.
        store.clearCompleted()
        assertEquals(listOf("Huevos"), state.currentItems.map { it.name })
        store.undo(state.undo!!.id)
        assertEquals(setOf("Pan", "Huevos"), state.currentItems.map { it.name }.toSet())
        // Restoring sends Pan back to the server. Once the outbox is empty, there must be no
        // conflict, and the other device must see both names.
        waitFor { it.pendingSyncCount == 0 }
        assertEquals(0, store.conflictCount())
        assertEquals(setOf("Pan", "Huevos"), serverItems(otherDevice()).map { it.str("name") }.toSet())
    }

    @Test fun anotherDevicesChangeArrivesLive() {
        val code = state.currentList!!.code
        // Written straight to the server by another client with no load by the store, so the item
        // has to reach the store on its own.
        otherDevice().sync(code, listOf(mapOf("id" to "m1", "entity" to "item", "operation" to "upsert", "clientUuid" to "c1",
            "version" to 0, "payload" to mapOf("name" to "Café"))), "Otro")
        waitFor { s -> s.currentItems.any { it.name == "Café" } }
    }

    @Test fun aRevokedSessionSignsOut() {
        // The other device revokes the store's own session token. The next load meets the auth
        // failure, signs out and forgets the households.
        otherDevice().revokeSession(sessions.userSession!!, sessions.deviceToken)
        runBlocking { store.loadActiveList().join() }
        assertEquals(AuthState.SIGNED_OUT, state.authState)
        assertTrue(state.households.isEmpty())
    }

    @Test fun restartRestoresTheSessionOnlineOrOffline() {
        // A new store on the same SessionStore restores the session while being constructed. With
        // the server up, it reports SIGNED_IN with the user. With the server offline, it reports
        // SIGNED_IN_OFFLINE with the cached household.
        val online = AppStore(context, sessions, JunttoClient(sessions, server.origin), Dispatchers.Unconfined)
        assertEquals(AuthState.SIGNED_IN, online.state.value.authState)
        assertEquals("Ana", online.state.value.user?.name)
        server.offline = true
        val again = AppStore(context, sessions, JunttoClient(sessions, server.origin), Dispatchers.Unconfined)
        assertEquals(AuthState.SIGNED_IN_OFFLINE, again.state.value.authState)
        assertEquals("Casa", again.state.value.currentHousehold?.name)
    }

    @Test fun aWrongCurrentPasswordIsRefused() {
        // changePassword reports the refusal as false and surfaces it as a message.
        assertFalse(runBlocking { store.changePassword("wrong-password1", "newpassword123") })
        assertEquals("The password is not correct.", state.message)
    }

    @Test fun aWrongDeleteConfirmationKeepsTheAccount() {
        // With English set, BORRAR does not match the confirmation, so nothing is deleted.
        assertFalse(runBlocking { store.deleteAccount("ana@example.com", "password1234", "BORRAR") })
        assertEquals(AuthState.SIGNED_IN, state.authState)
        assertEquals("The confirmation doesn't match.", state.message)
    }

    @Test fun analyticsWaitForConsent() {
        // No analytics event reaches the server before consent; after consent, one add sends
        // exactly one.
        store.addItem("Sal")
        assertEquals(0, server.analyticsCount)
        store.setAnalyticsAllowed(true)
        store.addItem("Azúcar")
        assertEquals(1, server.analyticsCount)
    }

    @Test fun aLocationThatCantBeHad() {
        // Robolectric provides no location, so the call returns false and sets a message.
        assertFalse(runBlocking { store.setCityFromLocation(context) })
        assertEquals("We couldn't get your location.", state.message)
    }

    @Test fun aLabelPhotoTooLargeIsReported() {
        // 8 MiB plus one byte, just over the limit the message names.
        val big = File(context.cacheDir, "big.jpg").apply { writeBytes(ByteArray(8 * 1024 * 1024 + 1)) }
        val error = runCatching { PhotoInput.encode(context, Uri.fromFile(big)) }.exceptionOrNull()
        assertTrue(error is IOException)
        store.reportError(error!!)
        assertEquals("Image too large (8 MB max).", state.message)
    }
}
