/*
 * Displays the Close button label in a row, choosing between the Spanish and English literals
 * through state.t.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.deto.compra.data.store.UiState

private class StoreCloseLabel(private val state: UiState) {
    @Composable
    fun invoke(scope: RowScope) {
        Text(state.t("Cerrar", "Close"))
    }
}
