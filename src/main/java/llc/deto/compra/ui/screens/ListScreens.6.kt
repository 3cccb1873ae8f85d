package llc.deto.compra.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.store.AppStore
import llc.deto.compra.data.store.UiState
import llc.deto.compra.ui.components.JunttoField
import llc.deto.compra.ui.components.PrimaryButton

@Composable
fun ItemEditorSheet(store: AppStore, state: UiState, item: GroceryItem, onDismiss: () -> Unit) {
    // The fields are seeded once, because remember has no key, so they keep their first values if
    // item changes while the sheet is open. Quantity is shown as a whole number: 2.0 shows as "2".
    val qtyState = remember { mutableStateOf(item.quantity.toInt().toString()) }
    val unitState = remember { mutableStateOf(item.unit) }
    val noteState = remember { mutableStateOf(item.note) }

    // Dismissing the sheet without Save discards every edit, since only the Save handler calls
    // updateItem.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = state.t("Editar producto", "Edit item"),
                fontSize = 22.sp,
                fontWeight = FontWeight.Black
            )
            Text(item.name, fontWeight = FontWeight.SemiBold)

            JunttoField(
                value = qtyState.value,
                onValueChange = { qtyState.value = it },
                label = state.t("Cantidad", "Quantity")
            )
            JunttoField(
                value = unitState.value,
                onValueChange = { unitState.value = it },
                label = state.t("Unidad (lb, gal, paquete…)", "Unit (lb, gal, pack…)")
            )
            JunttoField(
                value = noteState.value,
                onValueChange = { noteState.value = it },
                label = state.t("Nota", "Note")
            )

            PrimaryButton(state.t("Guardar", "Save")) {
                // An unparsable quantity falls back to 1
                store.updateItem(
                    item.id,
                    qtyState.value.toDoubleOrNull() ?: 1.0,
                    unitState.value,
                    noteState.value
                )
                // The sheet closes only after updateItem is called, so Save always stores the
                // values before closing.
                onDismiss()
            }

            Spacer(Modifier.height(16.dp))
        }
    }
}
