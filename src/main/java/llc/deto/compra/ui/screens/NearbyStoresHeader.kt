/*
 * Renders the bold 20 sp heading for the nearby supermarkets section as a lazy list item, using
 * the text that state.t returns for the two given strings.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import llc.deto.compra.data.store.UiState

@Composable
internal fun LazyItemScope.NearbyStoresHeader(
    state: UiState,
) {
    Text(
        state.t("Supermercados cercanos", "Nearby supermarkets"),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
    )
}
