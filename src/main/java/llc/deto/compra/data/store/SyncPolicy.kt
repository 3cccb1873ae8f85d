package llc.deto.compra.data.store

import com.google.gson.Gson
import com.google.gson.JsonObject

import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.model.GroceryList
import llc.deto.compra.data.model.OutboxEntry

/**
 * Pure offline-first synchronization policy — no Android framework, no network. Reconciles only
 * what each acknowledged event proves and preserves pending offline edits.
 */
object SyncPolicy {
    const val BATCH_SIZE = 100

    /**
     * Entries without a clientUuid all share the "list" slot for their household and list.
     */
    fun key(e: OutboxEntry): String =
        listOf(e.householdId, e.listCode, e.entity, e.clientUuid ?: "list").joinToString(":")

    /**
     * Folds the backlog per target key in creation order:
     *  - a delete of a never-synced upsert (version 0) discards both locally;
     *  - otherwise the newest entry wins, keeping the earlier entry's version, next attempt time
     *    and last error.
     */
    fun compact(entries: List<OutboxEntry>): MutableList<OutboxEntry> {
        val out = LinkedHashMap<String, OutboxEntry>()
        // sortedBy is stable, so equal createdAt values keep their input order.
        for (e in entries.sortedBy { it.createdAt }) {
            val current = out[key(e)]
            // After this removal, a later upsert for the same key starts a fresh slot.
            if (e.operation == "delete" && current?.operation == "upsert" && current.version == 0) {
                out.remove(key(e)) // the entity never existed on the server
            } else {
                // The earlier version is the base the server knows, and the earlier backoff and
                // error carry over.
                out[key(e)] = if (current == null) e else e.copy(
                    version = current.version,
                    nextAttemptAt = current.nextAttemptAt,
                    lastError = current.lastError,
                )
            }
        }
        return out.values.toMutableList()
    }

    /**
     * Drains the exact sent batch by id. Entries for the same target that are still pending adopt
     * the acknowledged event's version; a VERSION_CONFLICT parks the entry with the server version.
     */
    fun acknowledge(
        current: List<OutboxEntry>,
        sent: List<OutboxEntry>,
        response: JsonObject,
    ): MutableList<OutboxEntry> {
        val results = response.getAsJsonArray("results")?.associate {
            it.asJsonObject.get("id").asString to it.asJsonObject
        } ?: emptyMap()
        val acked = sent.filter {
            val r = results[it.id]
            // Counts as acknowledged only with an event and no error; entries with any other
            // failure stay pending.
            r != null && !r.has("error") && r.has("event")
        }

        return current.mapNotNull { c ->
            val r = results[c.id]
            if (acked.any { it.id == c.id }) return@mapNotNull null // exact id acknowledged
            if (r?.get("error")?.asString == "VERSION_CONFLICT") {
                // Without serverVersion the local version is kept. Long.MAX_VALUE parks the entry
                // so it never becomes due by time.
                val serverVersion = r.get("serverVersion")?.asInt ?: c.version
                return@mapNotNull c.copy(
                    version = serverVersion,
                    nextAttemptAt = Long.MAX_VALUE,
                    lastError = "VERSION_CONFLICT",
                )
            }
            // When several acknowledged entries share one key, the last in send order supplies the
            // version.
            val sentRef = acked.lastOrNull { key(it) == key(c) }
            val eventVersion = sentRef?.let { results[it.id]?.getAsJsonObject("event")?.get("version")?.asInt }
            if (eventVersion != null) c.copy(version = eventVersion) else c
        }.toMutableList()
    }

    /**
     * Projects pending entries over a server snapshot in creation order: list upserts patch title,
     * icon, color and primary flag; item upserts recreate an item by its stable id and item
     * deletes remove it.
     */
    fun overlay(list: GroceryList, entries: List<OutboxEntry>): GroceryList {
        var doc = list
        for (e in entries.filter { it.listCode == list.code }.sortedBy { it.createdAt }) {
            val p = Gson().fromJson(e.payload, JsonObject::class.java)
            if (e.entity == "list") {
                doc = doc.copy(
                    title = p.get("title")?.asString ?: doc.title,
                    isPrimary = p.get("isPrimary")?.asBoolean ?: doc.isPrimary,
                    icon = p.get("icon")?.asString ?: doc.icon,
                    color = p.get("color")?.asString ?: doc.color,
                )
                continue
            }
            // Non-list entries without a clientUuid are skipped.
            val id = e.clientUuid ?: continue
            if (e.entity == "item") {
                val others = doc.items.filter { it.id != id }
                if (e.operation == "delete") {
                    doc = doc.copy(items = others)
                    continue
                }
                val existing = doc.items.firstOrNull { it.id == id }
                val base = Mapper.item(p)
                // Server fields come from the snapshot item. An item not yet in the snapshot takes
                // the entry's version and creation time.
                val merged = base.copy(
                    id = id,
                    serverId = existing?.serverId,
                    serverVersion = existing?.serverVersion ?: e.version,
                    createdAt = existing?.createdAt ?: e.createdAt,
                    updatedAt = existing?.updatedAt ?: e.createdAt,
                )
                // A re-upserted item moves to the end of the list.
                doc = doc.copy(items = others + merged)
            }
        }
        return doc
    }
}
