/*
 * Renders one invite row inside a lazy list, showing its role and expiry read from the JSON
 * object. Active invites also get a revoke button that hands the revoke and list reload to act,
 * along with the shared invites and working states.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import llc.deto.compra.data.store.AppStore
import llc.deto.compra.data.store.UiState

@Composable
internal fun LazyItemScope.ShareSheetInviteItem(
    invite: JsonObject,
    scope: CoroutineScope,
    store: AppStore,
    invites: MutableState<List<JsonObject>>,
    working: MutableState<Boolean>,
    state: UiState
) {
    // A missing role or expires_at field becomes an empty string rather than failing.
    val role = invite.get("role")?.asString ?: ""
    val expires = invite.get("expires_at")?.asString ?: ""
    // For example, role "viewer" with no expires_at renders as "viewer · ".
    Text("$role \u00b7 $expires")
    // The button appears only when active is present and true, so a missing or false field hides
    // it.
    if (invite.get("active")?.asBoolean == true) {
        // Disabled while working is set; the revoke and reload run through act.
        TextButton(
            onClick = { act(scope, store, working) { revokeInviteAndReload(store, invite, invites) } },
            enabled = !working.value,
            content = { ShareSheetRevokeLabel(state) }
        )
    }
}
