/*
 * Two tests. The first checks that shopping mode shows pending items grouped by category, with a
 * progress bar that advances as items are marked bought. The second covers sync: a second client
 * signed into the same account writes items straight to the server, an edit made offline waits, a
 * concurrent edit causes a conflict that is resolved with Keep my changes, and the result reaches
 * the server.
 */
package llc.deto.compra.ui

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import llc.deto.compra.data.store.bool
import llc.deto.compra.data.store.int
import llc.deto.compra.data.store.str
import org.junit.Test

/** Shopping mode; sync with the server, offline, a conflict and live changes. */
class ShoppingAndSyncTest : AppTest() {
    /**
     * Waits until some progress bar reports exactly this fraction of the range 0 to 1.
     */
    private fun progress(value: Float) =
        ui.waitUntil(10_000) { ui.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo(value, 0f..1f))).fetchSemanticsNodes().isNotEmpty() }

    @Test fun shoppingModeMarksBoughtByCategoryWithProgress() {
        signUp(); createHousehold()
        addItems("Milk", "Bread", "Apple")
        click("Start shopping mode")
        waitText("Shopping mode"); waitText("🥛 Dairy & eggs"); waitText("🥖 Bakery"); waitText("🥬 Produce")
        progress(0f)
        click("Milk")
        progress(1 / 3f)
        waitGone("🥛 Dairy & eggs")
        click("Done")
        waitText("BOUGHT")
    }

    @Test fun editsReachTheServerOfflineEditsWaitAConflictIsResolvedAndLiveChangesArrive() {
        signUp(); createHousehold()
        val other = otherClient().apply { login("ana@example.com", "password1234") }
        val code = store.state.value.currentList!!.code
        fun serverItem(name: String) = other.pullSync(code, null, "Otro").getAsJsonObject("list").getAsJsonArray("items")
            .map { it.asJsonObject }.firstOrNull { it.str("name") == name }
        // Sends one item upsert as the other client. The mutation id combines version and
        // clientUuid, so each call is a new mutation, and version is the base the server compares
        // with the item's current version.
        fun otherEdit(id: String, payload: Map<String, Any>, version: Int) =
            other.sync(code, listOf(mapOf("id" to "m$version$id", "entity" to "item", "operation" to "upsert", "clientUuid" to id, "version" to version, "payload" to payload)), "Otro")

        // A base version of 0 means the item does not exist on the server yet.
        otherEdit("c1", mapOf("name" to "Coffee"), 0)
        waitText("Coffee")
        addItems("Milk")
        ui.waitUntil(10_000) { serverItem("Milk") != null }

        server.offline = true
        beside("Milk").onFirst().performClick()
        waitText("1 changes pending", substring = true)
        server.offline = false
        // The other client edits Milk at its current server version, so the app's queued change,
        // which was based on the older version, is rejected as a conflict.
        serverItem("Milk")!!.let { otherEdit(it.str("clientUuid"), mapOf("note" to "theirs"), it.int("version")!!) }
        waitText("1 pending changes conflict.", timeout = 20_000)
        click("Keep my changes")
        waitGone("1 pending changes conflict.")
        ui.waitUntil(10_000) { serverItem("Milk")!!.bool("completed") == true }
        waitText("Synced", substring = true)
    }
}
