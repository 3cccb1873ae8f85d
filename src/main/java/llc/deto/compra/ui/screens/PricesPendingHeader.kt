/*
 * Renders the bold 20 sp heading above the pending grocery items in a lazy list, with the item
 * count appended.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.store.UiState

@Composable
internal fun LazyItemScope.PricesPendingHeader(
    state: UiState,
    pending: List<GroceryItem>,
) {
    Text(
        state.t("Tu compra", "Your shopping") + " · " + pending.size,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
    )
}
