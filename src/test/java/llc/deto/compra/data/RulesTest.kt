/*
 * Checks the data layer's pure rules without a server. It covers how SyncPolicy folds queued
 * outbox entries, drains them against a batch response and overlays them on a list snapshot. It
 * also covers how InviteParser reads join codes, how Catalog loads and categorises names, and how
 * Mapper reads null JSON fields. The entry helper fixes household, list and entity, so each case
 * varies only the target uuid, operation, version and creation time. Robolectric runs the class so
 * Catalog.load can be handed an application.
 */
package llc.deto.compra.data

import com.google.gson.JsonParser
import llc.deto.compra.data.catalog.Catalog
import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.model.GroceryList
import llc.deto.compra.data.model.OutboxEntry
import llc.deto.compra.data.store.InviteParser
import llc.deto.compra.data.store.Mapper
import llc.deto.compra.data.store.SyncPolicy
import llc.deto.compra.ui.components.avatarTint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The first commit's own rules: outbox folding and acknowledgement, invite links, the catalog. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The uuid is nullable so the same shape can describe a list-level entry; callers pass
     * increasing createdAt values so each case's entries are in queue order.
     */
    private fun entry(uuid: String?, op: String, version: Int, at: Long, payload: String = "{}") =
        OutboxEntry(householdId = "h", listCode = "L", entity = "item", operation = op,
            clientUuid = uuid, version = version, payload = payload, createdAt = at)

    /**
     * Version 0 on the upsert marks an item the server never saw.
     */
    @Test fun compactFoldsPerTarget() {
        // A delete of an item the server never saw drops both entries.
        assertTrue(SyncPolicy.compact(listOf(entry("a", "upsert", 0, 1), entry("a", "delete", 0, 2))).isEmpty())
        // Otherwise the newest entry wins, on the version the server knows.
        val folded = SyncPolicy.compact(listOf(entry("b", "upsert", 3, 1), entry("b", "delete", 5, 2), entry("c", "upsert", 0, 3)))
        // Traced: b's upsert at version 3 and delete at version 5 fold to one delete carrying 3,
        // the first entry's version. c's lone upsert passes unchanged, and b stays ahead of c.
        assertEquals(listOf("delete" to 3, "upsert" to 0), folded.map { it.operation to it.version })
    }

    @Test fun acknowledgeDrainsParksAndAdoptsVersions() {
        val sent = entry("a", "upsert", 1, 1)
        val conflict = entry("b", "upsert", 1, 2)
        val failed = entry("c", "upsert", 1, 3)
        val laterEdit = entry("a", "upsert", 1, 4)
        val response = JsonParser.parseString("""{"results":[
            {"id":"${sent.id}","event":{"version":7}},
            {"id":"${conflict.id}","error":"VERSION_CONFLICT","serverVersion":9},
            {"id":"${failed.id}","error":"FORBIDDEN"}]}""").asJsonObject
        // The sent batch holds three of the four queued entries; laterEdit was queued after
        // sending and has no result of its own.
        val left = SyncPolicy.acknowledge(listOf(sent, conflict, failed, laterEdit), listOf(sent, conflict, failed), response)
        assertEquals(listOf(conflict.id, failed.id, laterEdit.id), left.map { it.id })
        // A version conflict keeps the entry, adopts serverVersion 9 and sets nextAttemptAt to
        // Long.MAX_VALUE, so no retry time ever arrives.
        assertEquals(9, left[0].version); assertEquals(Long.MAX_VALUE, left[0].nextAttemptAt)
        // FORBIDDEN keeps the entry on its old version 1.
        assertEquals(1, left[1].version)
        // laterEdit shares uuid a with the acknowledged entry, so it adopts event version 7 and
        // will go out against what the server now holds.
        assertEquals(7, left[2].version)
    }

    @Test fun overlayShowsPendingEditsOverTheSnapshot() {
        val kept = GroceryItem(id = "a", name = "Leche", serverId = "s1", serverVersion = 4)
        val list = GroceryList(code = "L", title = "Casa", items = listOf(kept, GroceryItem(id = "b", name = "Pan")))
        // Entries apply in order. The null-uuid list entry sets the title, and a's upsert sets
        // completed while keeping serverId s1. b's delete removes Pan, and x's upsert appends
        // Huevos. The delete aimed at list OTHER is ignored even though it names a.
        val shown = SyncPolicy.overlay(list, listOf(
            OutboxEntry(householdId = "h", listCode = "L", entity = "list", operation = "upsert", clientUuid = null,
                version = 1, payload = """{"title":"Semana"}""", createdAt = 1),
            entry("a", "upsert", 4, 2, """{"name":"Leche","completed":true}"""),
            entry("b", "delete", 1, 3),
            entry("x", "upsert", 0, 4, """{"name":"Huevos"}"""),
            OutboxEntry(householdId = "h", listCode = "OTHER", entity = "item", operation = "delete", clientUuid = "a",
                version = 1, payload = "{}")))
        assertEquals("Semana", shown.title)
        assertEquals(listOf("a", "x"), shown.items.map { it.id })
        assertTrue(shown.items[0].completed); assertEquals("s1", shown.items[0].serverId)
    }

    /**
     * Custom-scheme join links and https invite links yield their last path segment, and bare text
     * is trimmed. An app link that is not a join, or blank input, gives null.
     */
    @Test fun inviteCodesFromLinksAndText() {
        assertEquals("ABC123", InviteParser.code("juntto://join/ABC123"))
        assertEquals("XY", InviteParser.code("https://shared-list.example/invite/XY"))
        assertEquals("plain", InviteParser.code("  plain "))
        assertNull(InviteParser.code("juntto://oauth?code=1"))
        assertNull(InviteParser.code("   "))
    }

    /**
     * match ignores case and maps Spanish names to English ones. apply with only ten products
     * leaves the loaded catalog of at least 50 untouched.
     */
    @Test fun catalogLoadsTheAssetAndIgnoresShortPayloads() {
        Catalog.load(RuntimeEnvironment.getApplication())
        val before = Catalog.allProducts().size
        assertTrue(before >= 50)
        assertEquals("Milk", Catalog.match("leche")?.nameEn)
        assertEquals("Banana", Catalog.match("Guineo")?.nameEn)
        Catalog.apply(Catalog.allProducts().take(10))
        assertEquals(before, Catalog.allProducts().size)
    }

    /**
     * Names are categorised by their words in context. Pasta with dental is personal but pasta
     * corta is pantry. En polvo is cleaning with detergent but pantry with leche, in Spanish or
     * English.
     */
    @Test fun uncataloguedNamesGetTheirOwnCategory() {
        assertEquals(listOf("drinks", "dairy", "meat"), listOf("refresco de cola", "queso fresco", "carne de res").map { Catalog.categoryID(it) })
        assertEquals(listOf("personal", "pantry"), listOf("pasta dental blanqueadora", "pasta corta").map { Catalog.categoryID(it) })
        assertEquals(listOf("cleaning", "cleaning", "pantry"), listOf("detergente en polvo", "powdered laundry detergent", "leche en polvo").map { Catalog.categoryID(it) })
        assertEquals(listOf("office", "pets"), listOf("carpeta azul", "pet food").map { Catalog.categoryID(it) })
    }

    /**
     * Null counts as absent: version falls back to sync_version 3, isPrimary falls back to
     * is_primary false, and a null quantity becomes the default 1.0, while a null cursor leaves
     * syncCursor null.
     */
    @Test fun nullFieldsFromTheServerReadAsMissing() {
        val list = Mapper.list(JsonParser.parseString(
            """{"code":"L","cursor":null,"version":null,"sync_version":3,"isPrimary":null,"is_primary":false,
            "items":[{"id":"i","name":"Pan","completed":null,"quantity":null,"version":null}]}""").asJsonObject)
        assertNull(list.syncCursor); assertEquals(3, list.serverVersion); assertEquals(false, list.isPrimary)
        assertEquals(1.0, list.items[0].quantity, 0.0)
    }

    // The one name whose hash abs() leaves negative still gets a colour.
    @Test fun everyNameGetsAnAvatarTint() { avatarTint("polygenelubricants") }
}
