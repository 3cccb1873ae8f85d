/*
 * Shows the UI state's message in the danger colour only when it is non-null.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.deto.compra.data.store.UiState
import llc.deto.compra.ui.theme.junttoDanger

@Composable
fun LazyItemScope.ShareSheetMessage(state: UiState) {
    state.message?.let { Text(it, color = junttoDanger) }
    // The 24 dp spacer is added in every case, so the gap at the end stays even without a message.
    Spacer(Modifier.height(24.dp))
}
