package llc.deto.compra.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.store.UiState
import llc.deto.compra.ui.components.ProductThumb
import llc.deto.compra.ui.theme.JunttoGreen

/**
 * Editing controls are shown or enabled only when state.canEdit is true. This covers the add
 * button, toggle, row tap and options menu.
 */
@Composable
fun ListScreen(
    state: UiState,
    onAddItem: () -> Unit,
    onEditItem: (GroceryItem) -> Unit,
) {
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            JunttoIconPill(active = false)
        },
        floatingActionButton = {
            if (state.canEdit) {
                // The button color follows state.darkMode rather than the Material color scheme.
                val fabBg = if (state.darkMode) Color(0xFF1E1E1E) else Color(0xFF2F312E)
                FloatingActionButton(
                    onClick = onAddItem,
                    containerColor = fabBg,
                    contentColor = Color.White,
                    shape = CircleShape,
                    modifier = Modifier.size(64.dp),
                ) {
                    Icon(Icons.Default.Add, contentDescription = "Add", modifier = Modifier.size(30.dp))
                }
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            Text(
                text = state.listTitle,
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 8.dp, bottom = 14.dp),
            )
            // Pending rows always come before completed rows. Both groups get the same toggle,
            // edit and delete callbacks.
            val (pending, completed) = state.pendingAndCompleted()
            if (pending.isNotEmpty()) {
                SectionLabel(state.t("Pendiente", "Pending"))
                Spacer(Modifier.height(8.dp))
                pending.forEach { item ->
                    ItemRow(
                        item = item,
                        state = state,
                        onToggle = { state.toggleCompleted(item) },
                        onEdit = { onEditItem(item) },
                        onDelete = { state.deleteItem(item.id) },
                    )
                }
            }
            if (completed.isNotEmpty()) {
                // The gap above the Completed label is added even when there are no pending items,
                // so the section then starts 18dp lower.
                Spacer(Modifier.height(18.dp))
                SectionLabel(state.t("Completados", "Completed"))
                Spacer(Modifier.height(8.dp))
                completed.forEach { item ->
                    ItemRow(
                        item = item,
                        state = state,
                        onToggle = { state.toggleCompleted(item) },
                        onEdit = { onEditItem(item) },
                        onDelete = { state.deleteItem(item.id) },
                    )
                }
            }
            // This checks the full items list, not the two sections, so the message appears only
            // when the list holds no items at all.
            if (state.items.isEmpty()) {
                Spacer(Modifier.height(40.dp))
                Text(
                    text = state.t("No hay productos aún", "No products yet"),
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 24.dp).fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
private fun SectionLabel(title: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // uppercase() does not depend on the device locale, so labels are upper-cased the same way
        // on every device.
        Text(
            text = title.uppercase(),
            color = JunttoGreen,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp,
        )
        // weight(1f) stretches this 1dp line across the width left after the label.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(1.dp)
                .background(MaterialTheme.colorScheme.onBackground.copy(alpha = 0.15f)),
        )
    }
}

@Composable
private fun ItemRow(
    item: GroceryItem,
    state: UiState,
    onToggle: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    var menuExpanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Toggling is disabled for users who cannot edit. The icon still shows the completed
        // state.
        IconButton(onClick = onToggle, enabled = state.canEdit) {
            Icon(
                imageVector = if (item.completed) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                contentDescription = null,
                tint = if (item.completed) JunttoGreen else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.4f),
            )
        }
        ProductThumb(item = item)
        Spacer(Modifier.size(12.dp))
        // weight(1f) gives the text column all the width left between the thumbnail and the menu
        // button. Tapping the text opens the editor only when canEdit is true.
        Column(
            modifier = Modifier
                .weight(1f)
                .clickable(enabled = state.canEdit) { onEdit() },
        ) {
            Text(
                text = item.name,
                color = MaterialTheme.colorScheme.onBackground.copy(
                    alpha = if (item.completed) 0.45f else 1f,
                ),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textDecoration = if (item.completed) TextDecoration.LineThrough else TextDecoration.None,
            )
            // Quantity is cut to a whole number with toInt(), so 1.5 shows as "1" and 0.5 as "0".
            // A blank unit falls back to the localized word for "unit".
            Text(
                text = "${item.quantity.toInt()} ${item.unit.ifBlank { state.t("unidad", "unit") }} · ${state.t("por", "by")} ${item.addedBy}",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
                fontSize = 12.sp,
            )
        }
        Box {
            // When canEdit is false the menu cannot open, so Edit and Delete cannot be reached
            // from this row.
            IconButton(onClick = { menuExpanded = true }, enabled = state.canEdit) {
                Icon(Icons.Default.MoreHoriz, contentDescription = state.t("Opciones", "Options"))
            }
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                DropdownMenuItem(
                    text = { Text(state.t("Editar", "Edit")) },
                    onClick = {
                        menuExpanded = false
                        onEdit()
                    },
                )
                DropdownMenuItem(
                    text = { Text(state.t("Eliminar", "Delete")) },
                    onClick = {
                        menuExpanded = false
                        onDelete()
                    },
                )
            }
        }
    }
}
