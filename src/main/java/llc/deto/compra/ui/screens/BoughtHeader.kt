/*
 * Draws the bought section's header as a list item. DoneSectionHeader builds a BoughtHeader from
 * the UiState and calls its invoke with the current item scope. That shows a small bold label in
 * onBackground color at half opacity.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight

import llc.deto.compra.data.store.UiState

// The bought section's header in the list home.
@Composable
internal fun LazyItemScope.DoneSectionHeader(state: UiState) = BoughtHeader(state).invoke(this)

class BoughtHeader(
    private val state: UiState
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // The label text comes from state.t, which is given the Spanish and the English word.
        Text(
            text = state.t("COMPRADOS", "BOUGHT"),
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
