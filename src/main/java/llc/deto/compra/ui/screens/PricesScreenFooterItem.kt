/*
 * Draws the closing content of a lazy prices list: a note that history shows shopping habits
 * rather than amounts paid, a second note when the pending list is long, then blank space. Each
 * text goes through state.t with a Spanish and an English version.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.store.UiState

internal class PricesScreenFooterItem(internal val state: UiState, internal val pending: List<GroceryItem>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(state.t("El historial aporta hábitos de compra, no importes pagados. Los rangos no comparan precios confirmados entre tiendas.", "History provides shopping habits, not amounts paid. Ranges do not compare confirmed store prices."), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        // Only a list longer than 40 gets the note: 40 pending items show nothing extra, and 41
        // show it.
        if (pending.size > 40) {
            Text(state.t("Los rangos cubren los primeros 40 productos.", "Ranges cover the first 40 items."), fontSize = 12.sp)
        }
        // Leaves 20 dp of empty space below the notes.
        Spacer(Modifier.height(20.dp))
    }
}
