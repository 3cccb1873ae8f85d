/*
 * Draws one shopping row for the item at a given index: a green unchecked radio icon, a thumbnail,
 * the bold name and the quantity with its unit. Tapping the row calls store.toggleItem with that
 * item's id. The row keeps no state of its own, so any change after a tap comes from the store and
 * the list passed in.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.store.AppStore
import llc.deto.compra.data.store.UiState
import llc.deto.compra.ui.components.ProductThumb
import llc.deto.compra.ui.theme.junttoGreen

private class StoreItemContent(
    private val items: List<GroceryItem>,
    private val store: AppStore,
    private val state: UiState,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside items, or this lookup throws.
        val item = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { store.toggleItem(item.id) }
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.RadioButtonUnchecked,
                contentDescription = state.t("Marcar como comprado", "Mark as bought"),
                tint = junttoGreen,
                modifier = Modifier.size(34.dp),
            )
            Spacer(Modifier.size(10.dp))
            ProductThumb(item, 54)
            Spacer(Modifier.size(12.dp))
            // Weight 1f gives the text column whatever width the icon, spacers and 54 dp thumbnail
            // leave.
            Column(Modifier.weight(1f)) {
                Text(item.name, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                Text(
                    "${item.quantity.toInt()} ${item.unit.ifBlank { state.t("unidad", "unit") }}",
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
                )
            }
        }
    }
}
