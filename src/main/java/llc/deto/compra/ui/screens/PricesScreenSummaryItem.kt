package llc.deto.compra.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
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
import llc.deto.compra.ui.components.junttoGreenSoft
import llc.deto.compra.ui.theme.JunttoGreen

/**
 * Summary card for the prices list. It shows the estimated low–high budget from the priced
 * entries, how many pending items are priced, and the currency.
 */
internal class PricesScreenSummaryItem(
    internal val state: UiState,
    internal val priced: List<JsonObject>,
    internal val pending: List<GroceryItem>,
    internal val currency: String,
    internal val busy: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Order matters: clipping to the 24 dp rounded shape comes before the background so the
        // fill follows the corners, and the 22 dp padding is applied inside the background.
        // Children stack with 10 dp between each and align to the start edge.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(junttoGreenSoft()).padding(22.dp),
            Arrangement.spacedBy(10.dp), Alignment.Start,
        ) {
            Text(state.t("PRESUPUESTO ESTIMADO", "ESTIMATED BUDGET"), color = JunttoGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // Low and high are summed separately over the same entries, and a missing value counts as
            // 0. Example: entries with low 2.0/high 3.5 and low 1.0/high absent give sums 3.0 and 3.5,
            // each formatted through pricesScreenAmount.
            val value = if (priced.isNotEmpty()) {
                var low = 0.0
                for (item in priced) {
                    low += pricesScreenNumber(item, "low") ?: 0.0
                }
                val lowText = pricesScreenAmount(state, currency, low)
                var high = 0.0
                for (item in priced) {
                    high += pricesScreenNumber(item, "high") ?: 0.0
                }
                lowText + " – " + pricesScreenAmount(state, currency, high)
            } else if (busy.value) {
                state.t("Calculando…", "Calculating…")
            } else {
                "—"
            }
            Text(value, fontSize = 28.sp, fontWeight = FontWeight.Black)
            // Priced count over pending count, for example "3 / 5 items · USD". The two lists can
            // differ in size.
            Text("${priced.size} / ${pending.size} ${state.t("productos", "items")} · $currency", fontSize = 13.sp)
            Text(state.t("Rangos orientativos, no ofertas ni precios confirmados.", "Indicative ranges, not offers or confirmed prices."), fontSize = 12.sp)
        }
    }
}
