/*
 * Draws one member entry in a lazy list: the member's name and role, and, only when the current
 * household's isOwner is true and the member's role is not "owner", a row of role buttons and a
 * row of removal buttons. Every button passes its store action to act together with the shared
 * scope, store and working flag, and each is disabled while working.value is true. Labels come
 * from state.t, Spanish text first and English second.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import kotlinx.coroutines.CoroutineScope
import llc.deto.compra.data.model.Member
import llc.deto.compra.data.store.AppStore
import llc.deto.compra.data.store.UiState
import llc.deto.compra.ui.theme.junttoDanger

@Composable
fun LazyItemScope.ShareSheetMemberRow(
    member: Member,
    state: UiState,
    scope: CoroutineScope,
    store: AppStore,
    working: MutableState<Boolean>,
) {
    Text("${member.name} · ${member.role}")
    // Only the household owner may act on other, non-owner members.
    if (state.currentHousehold?.isOwner == true && member.role != "owner") {
        // The role buttons share the working flag; the current role's button is disabled.
        Row {
            // setViewerRole and setEditorRole receive the store and member inside act's lambda
            // rather than being called directly here.
            TextButton(onClick = { act(scope, store, working) { setViewerRole(store, member) } }, enabled = !working.value && member.role != "viewer") {
                ShareSheetViewerLabel(state)
            }
            TextButton(onClick = { act(scope, store, working) { setEditorRole(store, member) } }, enabled = !working.value && member.role != "editor") {
                ShareSheetEditorLabel(state)
            }
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(
                onClick = { act(scope, store, working) { store.removeMember(member) } },
                enabled = !working.value,
            ) {
                Text(
                    state.t("Remover de todas las despensas", "Remove from all pantries"),
                    color = junttoDanger,
                )
            }
            // Unlike the pantry button above, this removeMember call passes "all_shopping",
            // matching its shopping-list label.
            TextButton(
                onClick = { act(scope, store, working) { store.removeMember(member, "all_shopping") } },
                enabled = !working.value,
            ) {
                Text(
                    state.t("Remover de todas las listas de compras", "Remove from all shopping lists"),
                    color = junttoDanger,
                )
            }
        }
    }
}
