/*
 * Revokes the invite named by the string in its "id" field, then replaces the invites state with a
 * freshly fetched list so the screen recomposes without that entry.
 */
package llc.deto.compra.ui.screens

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import llc.deto.compra.data.store.AppStore

internal suspend fun revokeInviteAndReload(
    store: AppStore,
    invite: JsonObject,
    invites: MutableState<List<JsonObject>>
) {
    store.revokeInvite(invite["id"].asString)
    invites.value = store.listInvites().getAsJsonArray("invites").map { it.asJsonObject }
}
