package llc.deto.compra.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.store.AppStore
import llc.deto.compra.data.store.AppTab
import llc.deto.compra.data.store.UiState
import llc.deto.compra.ui.theme.junttoGreen

@Composable
fun ListHomeScreen(store: AppStore, state: UiState) {
    val snackbarHost = remember { SnackbarHostState() }

    // Offer to undo the latest action; the pending undo is always dismissed afterwards.
    LaunchedEffect(state.undo?.id) {
        val action = state.undo ?: return@LaunchedEffect
        try {
            // The arguments are the message, the action label, a dismiss button and a short
            // duration. Only the action button counts as an undo.
            val result = snackbarHost.showSnackbar(
                action.message,
                state.t("Deshacer", "Undo"),
                true,
                SnackbarDuration.Short,
            )
            if (result == SnackbarResult.ActionPerformed) {
                store.undo(action.id)
            }
        } finally {
            store.dismissUndo(action.id)
        }
    }

    // The two filters split currentItems into pending and bought items. Pending items render first
    // and bought items follow in gray.
    val activeItems = state.currentItems.filter { !it.completed }
    val completedItems = state.currentItems.filter { it.completed }

    var showAdd by remember { mutableStateOf(false) }
    var showShare by remember { mutableStateOf(false) }
    var showManager by remember { mutableStateOf(false) }
    var showStoreMode by remember { mutableStateOf(false) }
    var editingItem by remember { mutableStateOf<GroceryItem?>(null) }
    var confirmClear by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var headerMenuOpen by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Runs its cleanup whenever the city or the empty/non-empty state of the active items changes,
    // and when the screen leaves composition. The local header-menu flag is reset each time, so
    // the menu does not reopen over a different list.
    DisposableEffect(state.user?.cityId, activeItems.isNotEmpty()) {
        onDispose {
            headerMenuOpen = false
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            if (!state.canEdit) {
                Text(
                    state.t("Acceso de lectura: puedes consultar esta lista.", "Read-only access: you can view this list."),
                    Modifier.padding(12.dp),
                )
            }
            // Add and clear check canEdit again here, not only through the disabled menu entries.
            ListHomeHeader(
                store,
                state,
                headerMenuOpen,
                { showShare = true },
                { if (state.canEdit) showAdd = true },
                { showManager = true },
                { showStoreMode = true },
                { if (state.canEdit) confirmClear = true },
            )
            // The weight lets the list take whatever height is left below the header.
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = {
                    scope.launch {
                        refreshing = true
                        // The flag is cleared in finally so the indicator stops even if loading
                        // throws.
                        try {
                            store.loadActiveList()
                        } finally {
                            refreshing = false
                        }
                    }
                },
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Both sections share one LazyColumn, so ids must be unique across them. A
                    // repeated key makes Compose throw.
                    items(activeItems, key = { it.id }) { item ->
                        Text(
                            item.name,
                            Modifier.fillMaxWidth().clickable(enabled = state.canEdit) { editingItem = item }.padding(16.dp),
                        )
                    }
                    items(completedItems, key = { it.id }) { item ->
                        Text(
                            item.name,
                            Modifier.fillMaxWidth().clickable(enabled = state.canEdit) { editingItem = item }.padding(16.dp),
                            color = Color.Gray,
                        )
                    }
                }
            }
        }
        // Read-only users get no add button, only the notice at the top.
        if (state.canEdit) {
            FloatingActionButton(
                onClick = { showAdd = true },
                modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
                shape = RoundedCornerShape(28.dp),
                containerColor = junttoGreen,
            ) {
                Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Add, null, tint = Color.White)
                    Text(state.t("Agregar", "Add"), color = Color.White, fontWeight = FontWeight.ExtraBold)
                }
            }
        }
        SnackbarHost(snackbarHost, Modifier.align(Alignment.BottomCenter).padding(16.dp))
    }

    if (showAdd) AddItemSheet(store, state) { showAdd = false }
    if (showShare) ShareSheet(store, state) { showShare = false }
    if (showManager) ListManagerSheet(store, state) { showManager = false }
    if (showStoreMode) StoreModeSheet(store, state) { showStoreMode = false }
    // The editor gets the item as it was when tapped. Closing the editor clears it.
    editingItem?.let { item ->
        ItemEditorSheet(store, state, item) { editingItem = null }
    }
    if (confirmClear) {
        // Clearing happens right away. The dialog promises undo, which comes through the undo
        // snackbar above.
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = {
                    store.clearCompleted()
                    confirmClear = false
                }) {
                    Text(state.t("Borrar", "Clear"))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) {
                    Text(state.t("Cancelar", "Cancel"))
                }
            },
            title = { Text(state.t("\u00bfBorrar todos los productos comprados?", "Clear all purchased items?")) },
            text = { Text(state.t("Podr\u00e1s deshacer esta acci\u00f3n durante unos segundos.", "You can undo this action for a few seconds.")) },
        )
    }
}

@Composable
private fun ListHomeHeader(
    store: AppStore,
    state: UiState,
    headerMenuOpen: Boolean,
    openShare: () -> Unit,
    openAdd: () -> Unit,
    openCatalog: () -> Unit,
    openStoreMode: () -> Unit,
    clearCompleted: () -> Unit,
) {
    Column(Modifier.padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // With no current list, the header falls back to the fixed title.
            Text(
                state.currentList?.name ?: state.t("JUNTTO", "JUNTTO"),
                Modifier.weight(1f),
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.titleLarge,
            )
            Box {
                IconButton(onClick = { store.openHeaderMenu() }) {
                    Icon(Icons.Default.MoreVert, state.t("abrir menu", "open menu"))
                }
                DropdownMenu(expanded = headerMenuOpen, onDismissRequest = { store.dismissHeaderMenu() }) {
                    // The menu is dismissed before leaving the tab, so it is not left open on
                    // return.
                    DropdownMenuItem(text = { Text(state.t("Nueva lista", "New list")) }, onClick = { store.dismissHeaderMenu(); store.openListForm(null); store.goTo(AppTab.LISTS) })
                    Divider()
                    DropdownMenuItem(text = { Text(state.t("Compartir / permisos", "Share / permissions")) }, onClick = { store.dismissHeaderMenu(); openShare() })
                    DropdownMenuItem(text = { Text(state.t("Agregar producto", "Add item")) }, enabled = state.canEdit, onClick = { store.dismissHeaderMenu(); openAdd() })
                    DropdownMenuItem(text = { Text(state.t("Catalogo", "Catalog")) }, onClick = { store.dismissHeaderMenu(); openCatalog() })
                    DropdownMenuItem(text = { Text(state.t("Modo tienda", "Store mode")) }, onClick = { store.dismissHeaderMenu(); openStoreMode() })
                    Divider()
                    DropdownMenuItem(text = { Text(state.t("Borrar comprados", "Clear purchased")) }, enabled = state.canEdit, onClick = { store.dismissHeaderMenu(); clearCompleted() })
                }
            }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(state.lists, key = { it.id }) { list ->
                val countText = if (list.id == state.activeListId) {
                    " ${state.currentItems.count { !it.completed }}"
                } else ""
                FilterChip(
                    selected = list.id == state.activeListId,
                    onClick = { store.selectList(list.id); store.loadActiveList() },
                    label = { Text(list.name + countText) },
                    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = junttoGreen, selectedLabelColor = Color.White),
                )
            }
        }
    }
}
