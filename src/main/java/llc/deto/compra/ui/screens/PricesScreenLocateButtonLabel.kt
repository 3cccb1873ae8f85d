/*
 * Shows the locate button's label by passing Spanish and English text through state.t, inside the
 * button's RowScope.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.deto.compra.data.store.UiState

internal class PricesScreenLocateButtonLabel(internal val state: UiState) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        Text(state.t("Ubicarme", "Locate me"))
    }
}
