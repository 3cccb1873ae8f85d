/*
 * Turns server JSON for households, lists and items into the app's models. Both camelCase and
 * snake_case keys are accepted, and defaults fill in anything missing. household takes its lists
 * from the lists array, else from a separately sent list, else from a code on the household
 * itself, and each list maps its items through item.
 */
package llc.deto.compra.data.store

import com.google.gson.JsonObject
import java.util.UUID
import llc.deto.compra.data.catalog.Catalog
import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.model.GroceryList
import llc.deto.compra.data.model.Household
import llc.deto.compra.data.model.Member

object Mapper {
    /**
     * A member whose name equals myName is marked as the user. A member without an id gets a fresh
     * random one on each call.
     */
    fun household(json: JsonObject, fallback: JsonObject?, myName: String): Household {
        val id = str(json, "id")
        val lists = when {
            // A lists array wins whenever present, even when empty.
            json.getAsJsonArray("lists") != null ->
                json.getAsJsonArray("lists").map { list(it.asJsonObject) }
            fallback != null -> listOf(list(fallback))
            json.has("code") -> listOf(
                GroceryList(
                    code = str(json, "code"),
                    title = str(json, "title").ifBlank { "Juntto" }),
            )
            else -> emptyList()
        }
        val members = json.getAsJsonArray("members")?.map {
            val m = it.asJsonObject
            Member(
                id = str(m, "id").ifBlank { UUID.randomUUID().toString() },
                name = str(m, "name"),
                role = str(m, "role").ifBlank { "member" },
                isMe = str(m, "name") == myName,
            )
        } ?: emptyList()
        // A blank id gets a random local id, while serverId stays null to show the household has
        // no server copy.
        return Household(
            id = id.ifBlank { UUID.randomUUID().toString() },
            name = str(json, "name").ifBlank { "Juntto" },
            inviteCode = str(json, "inviteCode").ifBlank { str(json, "invite_code") },
            members = members,
            lists = lists,
            serverId = id.ifBlank { null },
            role = str(json, "role").ifBlank { "viewer" },
        )
    }

    /**
     * isPrimary defaults to true when absent. The version comes from version, then sync_version,
     * else 0, and the cursor stays null when missing.
     */
    fun list(json: JsonObject): GroceryList {
        // A list with no id uses its code as its server id.
        val serverId = str(json, "id").ifBlank { str(json, "code") }
        return GroceryList(
            id = str(json, "clientUuid").ifBlank {
                // Local id prefers the client UUID, then the server id, then a fresh random UUID.
                str(json, "client_uuid").ifBlank { serverId.ifBlank { UUID.randomUUID().toString() } }
            },
            code = str(json, "code"),
            title = str(json, "title").ifBlank { "Juntto" },
            isPrimary = json.bool("isPrimary") ?: json.bool("is_primary") ?: true,
            icon = str(json, "icon").ifBlank { "cart.fill" },
            color = str(json, "color").ifBlank { "green" },
            items = json.getAsJsonArray("items")?.map { item(it.asJsonObject) } ?: emptyList(),
            serverId = serverId.ifBlank { null },
            serverVersion = json.int("version") ?: json.int("sync_version") ?: 0,
            syncCursor = json.int("cursor"),
        )
    }

    /**
     * {"name": "milk"} gives a random id, category "other", quantity 1.0 and a null serverId;
     * quantity falls back to 1.0 when missing or null.
     */
    fun item(json: JsonObject): GroceryItem = GroceryItem(
        id = str(json, "clientUuid").ifBlank {
            str(json, "client_uuid").ifBlank { str(json, "id").ifBlank { UUID.randomUUID().toString() } }
        },
        name = str(json, "name"),
        addedBy = str(json, "addedBy").ifBlank { str(json, "added_by") },
        completed = json.bool("completed") ?: false,
        category = str(json, "category").ifBlank { "other" },
        icon = str(json, "icon").ifBlank { Catalog.icon(str(json, "name")) },
        quantity = json.get("quantity")?.takeUnless { it.isJsonNull }?.asDouble ?: 1.0,
        unit = str(json, "unit"),
        note = str(json, "note"),
        serverId = str(json, "id").ifBlank { null },
        serverVersion = json.int("version") ?: 0,
    )
}
