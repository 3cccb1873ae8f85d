/*
 * Lets the user set the city they shop in, either by typing a city and region and picking a
 * country from a dropdown, or by asking the store to work it out from the device location. The
 * form fields are filled once from the user's saved city, and the country falls back to the
 * country of the default locale. Both ways of saving run in a coroutine against the store and call
 * onSaved only when the store returns true. Any message from the store is shown below the buttons.
 */
package llc.deto.compra.ui.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import llc.deto.compra.data.location.CityLocator
import llc.deto.compra.data.model.CityRef
import llc.deto.compra.data.store.AppStore
import llc.deto.compra.data.store.UiState
import llc.deto.compra.ui.components.PrimaryButton
import llc.deto.compra.ui.components.ScreenHeader
import llc.deto.compra.ui.theme.junttoDanger
import llc.deto.compra.ui.theme.pagePadding
import llc.deto.compra.ui.theme.stackGap
import java.util.Locale

@Composable
fun CityScreen(
    store: AppStore,
    state: UiState,
    /// Called after the city has been saved.
    onSaved: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Once any location permission is granted, look the city up right away.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants.values.any { it }) {
            scope.launch {
                // A false result leaves the screen open without calling onSaved.
                if (store.setCityFromLocation(context)) onSaved?.invoke()
            }
        }
    }

    // remember has no keys, so these values are read from state only on first composition. Later
    // changes to state.user do not overwrite what the user has typed.
    var city by remember { mutableStateOf(state.user?.city?.name ?: "") }
    var region by remember { mutableStateOf(state.user?.city?.region ?: "") }
    var country by remember {
        // If the default locale's country is not one of the ISO codes in countries, the save
        // button stays disabled until a country is picked from the menu.
        mutableStateOf(state.user?.city?.country ?: Locale.getDefault().country)
    }
    var expanded by remember { mutableStateOf(false) }

    // All ISO countries, sorted by display name.
    val countries = remember {
        // Codes are ordered by their display names in the default locale, not alphabetically by
        // code.
        Locale.getISOCountries().sortedBy { Locale("", it).displayCountry }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(pagePadding.dp),
        verticalArrangement = Arrangement.spacedBy(stackGap.dp),
    ) {
        ScreenHeader(
            state.t("¿Dónde compras?", "Where do you shop?"),
            state.t(
                "Opcional. Tus listas funcionan en cualquier país, sin GPS.",
                "Optional. Your lists work in every country, without GPS."
            ),
        )

        TextButton(onClick = { expanded = true }) {
            Text(
                state.t("País", "Country") + ": " +
                        Locale("", country).displayCountry
            )
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            countries.forEach { code ->
                DropdownMenuItem(
                    text = {
                        Text(Locale("", code).displayCountry)
                    },
                    onClick = {
                        country = code
                        region = ""
                        expanded = false
                    },
                )
            }
        }

        OutlinedTextField(
            value = city,
            onValueChange = { city = it.take(120) },
            label = { Text(state.t("Ciudad", "City")) },
            singleLine = true,
        )
        OutlinedTextField(
            value = region,
            onValueChange = { region = it.take(80) },
            label = { Text(state.t("Estado / provincia", "State / province")) },
            singleLine = true,
        )
        // Saving needs a non-blank city and a country that is an ISO code, and is blocked while
        // the store is busy. The region may be empty.
        PrimaryButton(
            state.t("Guardar ciudad", "Save city"),
            enabled = !state.busy && city.isNotBlank() && country in countries,
            onClick = {
                scope.launch {
                    // Values are trimmed only here, so the fields keep their spaces while typing.
                    // For example, " Lima " is saved as "Lima".
                    if (store.setCity(CityRef(city.trim(), region.trim(), country))) {
                        onSaved?.invoke()
                    }
                }
            },
        )

        // While the store is busy, this label switches to a searching message and both buttons are
        // disabled.
        PrimaryButton(
            state.t(
                if (state.busy) "Buscando tu ciudad…" else "Encontrar ciudad",
                if (state.busy) "Finding your city…" else "Find my city",
            ),
            enabled = !state.busy,
            onClick = {
                if (CityLocator.hasPermission(context)) {
                    scope.launch {
                        if (store.setCityFromLocation(context)) onSaved?.invoke()
                    }
                } else {
                    // Both permissions are requested together. The launcher callback above runs
                    // the lookup if either one is granted; if both are denied, nothing happens.
                    permissionLauncher.launch(arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                    ))
                }
            },
        )
        state.message?.let {
            // Every store message is shown in the danger color.
            Text(it, color = junttoDanger, fontSize = 13.sp)
        }
    }
}
