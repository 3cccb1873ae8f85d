/*
 * Builds the location row of the prices list: a column with the city label and a hint about how
 * stores are found, beside a button that starts locating. The city name comes from the result JSON
 * first, then from the user's saved city, then from a fixed fallback. The button either calls
 * locatePrices, passing it the shared locating, coordinates, refresh and error states, or starts
 * the permission request through the launcher. The button is disabled while locating is true.
 */
package llc.deto.compra.ui.screens

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import llc.deto.compra.data.location.CityLocator
import llc.deto.compra.data.store.UiState

@Composable
internal fun LazyItemScope.PricesLocationItem(
    context: Context,
    scope: CoroutineScope,
    state: UiState,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    result: MutableState<JsonObject?>,
    coordinates: MutableState<Pair<Double, Double>?>,
    locating: MutableState<Boolean>,
    refresh: MutableState<Int>,
    error: MutableState<String?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A blank or missing name in the result's city object falls through ifBlank to the
            // user's city name, and if that is null too, to the fixed fallback text.
            val city = pricesScreenStr(result.value?.getAsJsonObject("city"), "name")
                .ifBlank { state.user?.city?.name ?: state.t("Cerca de ti", "Near you") }
            Text("⌖ $city", fontWeight = FontWeight.Bold)
            // The hint depends only on whether coordinates is set, so it switches to the 5 km
            // wording once a location has been stored.
            Text(
                text = state.t(
                    if (coordinates.value != null) "Ubicación del móvil · hasta 5 km" else "Usa ubicación para encontrar tiendas.",
                    if (coordinates.value != null) "Phone location · within 5 km" else "Use location to find stores.",
                ),
                fontSize = 12.sp,
            )
        }
        // Locate right away when permission is already granted, otherwise ask for it first.
        val locate = remember(context, scope, state, launcher) {
            {
                if (CityLocator.hasPermission(context)) locatePrices(scope, context, state, locating, coordinates, refresh, error) else launcher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                    ),
                )
            }
        }
        // Disabling the button while locating is true stops a second tap from starting another
        // lookup before the first finishes.
        TextButton(onClick = locate, enabled = !locating.value) {
            PricesScreenLocateButtonLabel(state)(this)
        }
    }
}
