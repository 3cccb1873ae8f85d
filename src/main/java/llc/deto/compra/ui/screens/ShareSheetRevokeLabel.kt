/*
 * Shows the localized "Revoke" text; the RowScope receiver means it can only be called from row
 * content.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.deto.compra.data.store.UiState

@Composable
internal fun RowScope.ShareSheetRevokeLabel(state: UiState) {
    Text(state.t("Revocar", "Revoke"))
}
