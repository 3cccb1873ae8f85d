/*
 * A row label showing the text that state.t returns for the paired Spanish and English strings.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import llc.deto.compra.data.store.UiState

@Composable
private fun RowScope.MakePrimaryLabel(state: UiState) { Text(state.t("Hacer principal", "Make primary")) }
