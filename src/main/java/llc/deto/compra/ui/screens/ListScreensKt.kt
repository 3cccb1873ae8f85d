/*
 * Holds the list home screen's side logic and the sheet for managing a household's lists. The home
 * effect starts a coroutine that checks nearby stores and writes the near-shop flag; disposing the
 * effect cancels it and clears the flag. The refresh helpers keep the refreshing flag raised for
 * exactly as long as the active list reload runs. The sheet reads lists from UiState and sends
 * create, select, rename and make-primary actions to AppStore, keeping only the new name and
 * rename draft in remembered state.
 */
package llc.deto.compra.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import llc.deto.compra.data.location.CityLocator
import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.store.AppStore
import llc.deto.compra.data.store.UiState
import llc.deto.compra.ui.components.JunttoField
import llc.deto.compra.ui.components.PrimaryButton
import llc.deto.compra.ui.theme.junttoGreen
import llc.deto.compra.ui.theme.junttoGreenSoftLight

// Disposable effect of the list home screen: clears the flag when the list is empty,
// otherwise runs a job that is cancelled when the effect is disposed.
internal fun createListHomeEffect(
    items: List<GroceryItem>,
    scope: CoroutineScope,
    nearShop: MutableState<Boolean>,
    context: Context,
    uiState: UiState,
    store: AppStore,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // With no items there is nothing to shop for, so the flag is forced off and the dispose
    // handler has nothing to undo.
    return if (items.isEmpty()) {
        writeNearShop(nearShop, false)
        effectScope.onDispose { }
    } else {
        // The lookup runs in the caller's scope, so the effect itself returns at once and the
        // result arrives later through the flag.
        val nearShopJob: Job = scope.launch {
            updateNearShop(context, uiState, nearShop, store)
        }

        // Cancelling first stops a late lookup from writing true after disposal; the reset then
        // clears any value the job already wrote.
        effectScope.onDispose {
            nearShopJob.cancel()
            writeNearShop(nearShop, false)
        }
    }
}

private fun launchRefreshActiveList(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    store: AppStore,
) {
    // Runs the suspend refresh in the caller's scope, so a gesture handler can start it without
    // suspending.
    scope.launch {
        refreshActiveList(refreshing, store)
    }
}

// Lights the shopping button while the phone is at one of the preferred stores (any supermarket
// when none is chosen), as the server's nearby check tells; without location or server it stays
// off.
private suspend fun updateNearShop(context: Context, uiState: UiState, nearShop: MutableState<Boolean>, store: AppStore) {
    // Without a coordinate the function returns before writing, so the flag keeps whatever value
    // it had.
    val here = CityLocator.coordinate(context) ?: return
    // Any failure of the server call becomes an empty list, which leads to false below.
    val near = runCatching { store.nearbyStores(here.latitude, here.longitude, uiState.preferredStores.map { it.name }) }
        .getOrDefault(emptyList())
    // One matching store is enough to turn the flag on; an empty result turns it off.
    writeNearShop(nearShop, near.isNotEmpty())
}

// Pull to refresh: the refreshing flag is up while the active list reloads, and drops even if
// loading throws.
private suspend fun refreshActiveList(refreshing: MutableState<Boolean>, store: AppStore) {
    // Raised before the load starts, so the indicator is visible for the whole wait.
    writeRefreshing(refreshing, true)
    try {
        // join suspends until the load job completes, so the flag stays up until the reload has
        // actually finished.
        store.loadActiveList().join()
    } finally {
        writeRefreshing(refreshing, false)
    }
}

/**
 * Each accessor in this group only reads or writes the value of the MutableState passed in, and
 * writing it makes composables that read that state recompose.
 */
private fun readShowAdd(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeShowAdd(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowShare(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeShowShare(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowManager(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeShowManager(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowStoreMode(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeShowStoreMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readEditingItem(state: MutableState<GroceryItem?>): GroceryItem? {
    return state.value
}

private fun readConfirmClear(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeConfirmClear(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRefreshing(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNearShop(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeNearShop(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListManagerSheet(store: AppStore, state: UiState, onDismiss: () -> Unit) {
    // The state object is kept alongside the delegated var because createListFromName receives the
    // MutableState itself, not just the text.
    val newNameState = remember { mutableStateOf("") }
    var newName by newNameState
    // Id of the list being renamed; null while no rename is in progress
    var editingId by remember { mutableStateOf<String?>(null) }
    var editingTitle by remember { mutableStateOf("") }
    // Coroutines launched here are tied to the sheet's place in composition and are cancelled when
    // it leaves.
    val scope = rememberCoroutineScope()
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(state.t("Mis listas", "My lists"), fontWeight = FontWeight.Black, fontSize = 22.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                JunttoField(newName, { newName = it }, state.t("Nombre de la lista", "List name"), modifier = Modifier.weight(1f))
                IconButton(onClick = {
                    if (newName.isNotBlank()) scope.launch {
                        createListFromName(store, newNameState)
                    }
                }, enabled = state.canEdit) {
                    Icon(Icons.Default.Add, null, tint = junttoGreen)
                }
            }
            // With no current household, or one without lists, no rows are drawn and only the
            // create field shows.
            state.currentHousehold?.lists?.forEach { list ->
                Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    // Tapping a row makes that list the selected one and closes the sheet in the
                    // same click.
                    Row(Modifier.fillMaxWidth().clickable { store.selectList(list.id); onDismiss() }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(42.dp).clip(CircleShape).background(junttoGreenSoftLight), contentAlignment = Alignment.Center) {
                            Icon(Icons.Default.ShoppingCart, null, tint = junttoGreen)
                        }
                        Spacer(Modifier.size(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(list.title, fontWeight = FontWeight.Bold)
                            // Counts items not yet completed; a list of 5 items with 2 completed
                            // shows "3 pending".
                            val pending = list.items.count { !it.completed }
                            Text("$pending " + state.t("pendientes", "pending"), fontSize = 12.sp, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f))
                        }
                        if (list.isPrimary) Text(state.t("PRINCIPAL", "PRIMARY"), fontSize = 11.sp, color = junttoGreen, fontWeight = FontWeight.Bold)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Copies the list's id and current title into the rename draft; pressing
                        // Edit on another list replaces both.
                        TextButton(onClick = { editingId = list.id; editingTitle = list.title }) { Text(state.t("Editar", "Edit")) }
                        // The primary list gets no button, so the action is offered only for the
                        // other lists.
                        if (!list.isPrimary) TextButton(onClick = { store.setPrimaryList(list.id) }) { Text(state.t("Hacer principal", "Make primary")) }
                    }
                }
            }
            // A single rename field appears below all the lists, whichever list it belongs to.
            if (editingId != null) {
                JunttoField(editingTitle, { editingTitle = it }, state.t("Nuevo nombre", "New name"))
                // Save stays disabled for a blank title; on click the fixed strings "cart.fill"
                // and "green" go with the new title, and clearing editingId hides the field again.
                PrimaryButton(text = state.t("Guardar nombre", "Save name"), enabled = state.canEdit && editingTitle.isNotBlank(), onClick = {
                    store.renameList(editingId!!, editingTitle, "cart.fill", "green"); editingId = null
                })
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}
