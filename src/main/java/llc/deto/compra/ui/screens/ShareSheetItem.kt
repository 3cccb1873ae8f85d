/*
 * Renders the invite part of a share sheet as content of a lazy list item: a role choice, a create
 * button, a share action for the resulting link and a button that loads existing invites. The role
 * and url states link these pieces: the chips write role, the create action reads it and writes
 * url, and the share block reads url. Both store calls run through act with the shared working
 * flag, and both buttons are enabled only while that flag is false.
 */
package llc.deto.compra.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import llc.deto.compra.data.store.AppStore
import llc.deto.compra.data.store.UiState
import llc.deto.compra.ui.components.PrimaryButton

@Composable
internal fun LazyItemScope.ShareSheetItem(
    state: UiState,
    scope: CoroutineScope,
    store: AppStore,
    role: MutableState<String>,
    working: MutableState<Boolean>,
    url: MutableState<String?>,
    context: Context,
    invites: MutableState<List<JsonObject>>
) {
    Text(state.t("La invitación dura 7 días y permite 10 usos.", "Invitation lasts 7 days and allows 10 uses."))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Each chip compares against the one shared role value, so exactly one chip shows as
        // selected once role holds "viewer" or "editor".
        FilterChip(role.value == "viewer", { role.value = "viewer" }, label = { ShareSheetViewerLabel(state) })
        FilterChip(role.value == "editor", { role.value = "editor" }, label = { ShareSheetEditorLabel(state) })
    }
    PrimaryButton(state.t("Crear invitación", "Create invite"), enabled = !working.value) {
        // role.value is read when the action runs, so the invite uses the chip selected at that
        // moment; the returned link goes into url.
        act(scope, store, working) { url.value = store.createInvite(role.value) }
    }
    // The link text and share button appear only once url is non-null, after an invite has been
    // created.
    url.value?.let { link ->
        Text(link)
        PrimaryButton(state.t("Enviar invitación", "Share invitation")) {
            // Wraps a plain-text ACTION_SEND in a chooser so the user picks the target app, with a
            // localized chooser title.
            context.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link),
                    state.t("Compartir", "Share")
                )
            )
        }
    }
    PrimaryButton(state.t("Ver invitaciones", "View invitations"), enabled = !working.value) {
        act(scope, store, working) {
            // If the response has no "invites" array, the list becomes empty rather than keeping
            // the previous entries.
            invites.value = store.listInvites().getAsJsonArray("invites")?.map { it.asJsonObject } ?: emptyList()
        }
    }
}
