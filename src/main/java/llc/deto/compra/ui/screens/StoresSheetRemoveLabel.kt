/*
 * Draws a Remove label inside a row, with text picked by state.t between Spanish and English, in
 * the danger colour.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.deto.compra.data.store.UiState
import llc.deto.compra.ui.theme.junttoDanger

@Composable
fun RowScope.StoresSheetRemoveLabel(state: UiState) {
    Text(state.t("Quitar", "Remove"), color = junttoDanger)
}
