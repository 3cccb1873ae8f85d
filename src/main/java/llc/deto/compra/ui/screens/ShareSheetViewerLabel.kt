/*
 * Shows the Viewer role label by passing its Spanish and English text to state.t.
 */
package llc.deto.compra.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.deto.compra.data.store.UiState

@Composable
internal fun ShareSheetViewerLabel(state: UiState) {
    Text(state.t("Lector", "Viewer"))
}
