/*
 * Shows the note that only the owner can invite or change permissions, with both language texts
 * passed to state.t.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.deto.compra.data.store.UiState

@Composable
internal fun LazyItemScope.ShareSheetOwnerNote(state: UiState) {
    Text(
        state.t(
            "Solo el propietario puede invitar o cambiar permisos.",
            "Only the owner can invite or change permissions."
        )
    )
}
