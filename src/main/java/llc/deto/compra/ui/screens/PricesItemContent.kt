/*
 * Draws one row of a lazy price list as a rounded card with the item's thumbnail, name and
 * quantity, followed by either an estimated price range or a status message. Items and estimated
 * ranges are separate lists joined by id at draw time, so their order relative to each other does
 * not matter. The busy flag is read during drawing, so a change to it recomposes the rows and
 * switches between the estimating and pending messages.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.store.UiState
import llc.deto.compra.ui.components.ProductThumb
import llc.deto.compra.ui.theme.JunttoGreen

class PricesItemContent(
    private val items: List<GroceryItem>,
    private val ranges: List<JsonObject>,
    private val state: UiState,
    private val currency: String,
    private val busy: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Estimated price range for this item, matched by id
        val range = ranges.firstOrNull { pricesScreenStr(it, "id") == item.id }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            ProductThumb(item, 48)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(item.name, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                // A blank unit falls back to a localized unit label, so quantity 2 with an empty
                // unit shows 2 followed by the unit(s) text.
                Text(
                    "${item.quantity} ${item.unit.ifBlank { state.t("unidad(es)", "unit(s)") }}",
                    fontSize = 12.sp
                )
                val low = pricesScreenNumber(range, "low")
                val high = pricesScreenNumber(range, "high")
                // The range is shown only when both low and high are non-null, and any other case
                // drops to the message branch.
                if (low != null && high != null) {
                    // Both bounds are formatted with the same currency, so low 3 and high 5 appear
                    // as two amounts joined by an en dash.
                    Text(
                        "${pricesScreenAmount(state, currency, low)} – ${pricesScreenAmount(state, currency, high)}",
                        fontWeight = FontWeight.Bold,
                        fontSize = 19.sp
                    )
                    Text(pricesScreenStr(range, "package"), fontSize = 12.sp)
                    Text(
                        state.t("Estimado", "Estimated"),
                        color = JunttoGreen,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                } else {
                    // Without a usable range, busy selects the estimating message, and otherwise
                    // the user is asked to give a size or package.
                    Text(
                        when {
                            busy.value -> state.t("Estimando rango…", "Estimating range…")
                            else -> state.t(
                                "Rango pendiente · especifica tamaño o presentación",
                                "Range pending · specify size or package"
                            )
                        },
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}
