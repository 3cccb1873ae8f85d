/*
 * Compose screens for one shopping list: a home screen, a plainer list page, and bottom sheets for
 * adding, editing and shopping. Every value shown is read from the UiState passed in, and every
 * change goes through an AppStore call, so the composables keep only short-lived flags such as
 * which sheet or menu is open. ListHomeScreen is the hub. It splits the current items into active
 * and completed, builds the header, wraps the content in pull-to-refresh, and shows the undo
 * snackbar. Each sheet or dialog is composed only while its flag is set, and its dismiss callback
 * clears that flag. Edit actions are guarded by state.canEdit at each entry point, not in one
 * place.
 */
package llc.deto.compra.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import llc.deto.compra.data.catalog.Catalog
import llc.deto.compra.data.model.Appearance
import llc.deto.compra.data.model.CatalogProduct
import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.model.GroceryList
import llc.deto.compra.data.model.Language
import llc.deto.compra.data.model.Member
import llc.deto.compra.data.model.SyncStatus
import llc.deto.compra.data.store.AppStore
import llc.deto.compra.data.store.AppTab
import llc.deto.compra.data.store.UiState
import llc.deto.compra.ui.components.JunttoField
import llc.deto.compra.ui.components.JunttoWordmark
import llc.deto.compra.ui.components.PrimaryButton
import llc.deto.compra.ui.components.ProductThumb
import llc.deto.compra.ui.components.SoftAvatar
import llc.deto.compra.ui.components.junttoGreenSoft
import llc.deto.compra.ui.theme.CompraColors
import llc.deto.compra.ui.theme.JunttoGreen
import llc.deto.compra.ui.theme.junttoDanger
import llc.deto.compra.ui.theme.junttoGreen
import llc.deto.compra.ui.theme.pagePadding

/**
 * Main list screen. It reads the list from state, opens sheets through local flags, and forwards
 * edits, refresh, undo and clearing to the store.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListHomeScreen(store: AppStore, state: UiState) {
    // Remembered so the same host outlives recompositions. Otherwise a snackbar already on screen
    // would be lost on the next state change.
    val snackbarHost = remember { SnackbarHostState() }

    // Offer to undo the latest action; the pending undo is always dismissed afterwards.
    LaunchedEffect(state.undo?.id) {
        // With no pending undo the effect does nothing. A new undo id restarts the effect and
        // cancels the coroutine still waiting on the previous snackbar.
        val action = state.undo ?: return@LaunchedEffect
        try {
            // The arguments are the message, the action label, a dismiss action, and a short
            // duration. The call suspends until the snackbar goes away, either by timing out, by
            // being dismissed, or by its action being tapped.
            val result = snackbarHost.showSnackbar(
                action.message,
                state.t("Deshacer", "Undo"),
                true,
                SnackbarDuration.Short,
            )
            // Only tapping the action counts. A timeout or a swipe leaves the change in place.
            if (result == SnackbarResult.ActionPerformed) {
                store.undo(action.id)
            }
        } finally {
            // This sits in finally, so it also runs when a newer undo cancels this coroutine
            // mid-wait. The older id is always cleared from the store that way.
            store.dismissUndo(action.id)
        }
    }

    // The two lists come from two passes over currentItems. For example, 5 items with 2 completed
    // give 3 active and 2 completed.
    val activeItems = state.currentItems.filter { !it.completed }
    val completedItems = state.currentItems.filter { it.completed }

    // These flags are per-screen and are lost when the screen leaves composition. Each one decides
    // whether its sheet or dialog below is composed.
    var showAdd by remember { mutableStateOf(false) }
    var showShare by remember { mutableStateOf(false) }
    var showManager by remember { mutableStateOf(false) }
    var showStoreMode by remember { mutableStateOf(false) }
    // The holder itself is kept, not only its value, so ListHomeContent receives the same
    // MutableState. Whenever it holds an item, ItemEditorSheet is shown for that item.
    val editingState = remember { mutableStateOf<GroceryItem?>(null) }
    var editingItem by editingState
    var confirmClear by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    // Kept as a MutableState so that createListHomeEffect can write it. The header reads only its
    // current value.
    val nearShop = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Runs its cleanup whenever the city or the empty/non-empty state of the active items changes,
    // and when the screen leaves composition. The near-shop flag is reset each time, so the
    // shopping button does not keep pulsing over a different list.
    DisposableEffect(state.user?.cityId, activeItems.isNotEmpty()) {
        // DisposableEffect needs its block to end with an onDispose result, so
        // createListHomeEffect builds that result from the effect scope passed as this.
        createListHomeEffect(activeItems, scope, nearShop, context, state, store, this)
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // Read-only users see this notice above the header. Add, clear and the floating button
            // are also withheld from them.
            if (!state.canEdit) {
                Text(
                    state.t("Acceso de lectura: puedes consultar esta lista.", "Read-only access: you can view this list."),
                    Modifier.padding(12.dp),
                )
            }
            // The callbacks are passed in the header's parameter order: share, search, manage
            // lists, start shopping, clear all. Search opens the add sheet, and the two edit
            // actions are ignored unless canEdit.
            ListHomeHeader(
                store,
                state,
                nearShop.value,
                { showShare = true },
                { if (state.canEdit) showAdd = true },
                { showManager = true },
                { showStoreMode = true },
                { if (state.canEdit) confirmClear = true },
            )
            // The indicator follows the local refreshing flag. Pull-to-refresh itself does not
            // switch it off.
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = {
                    scope.launch {
                        // The flag is set inside the coroutine, so it turns on only once the
                        // launch has started running.
                        refreshing = true
                        try {
                            // join waits until the store's load job has finished, so the spinner
                            // covers the whole reload rather than just starting it.
                            store.loadActiveList().join()
                        } finally {
                            // This is in finally, so the spinner also clears when the load fails
                            // or the scope is cancelled.
                            refreshing = false
                        }
                    }
                },
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                ListHomeContent(activeItems, state, store, completedItems, editingState)
            }
        }
        // The button is drawn last inside the Box, at the bottom-right corner, so it floats above
        // the list and the header.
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

    // Each sheet gets a dismiss lambda that resets its own flag. Dismissing a sheet therefore
    // removes it from composition on the next frame.
    if (showAdd) AddItemSheet(store, state) { showAdd = false }
    if (showShare) ShareSheet(store, state) { showShare = false }
    // The header menu's "New list" opens the same sheet through the store's list form.
    if (showManager || state.listFormOpen) ListManagerSheet(store, state) { showManager = false; store.closeListForm() }
    if (showStoreMode) StoreModeSheet(store, state) { showStoreMode = false }
    // Clearing editingItem to null is what closes the editor. Setting it to another item opens the
    // editor for that item.
    editingItem?.let { item ->
        ItemEditorSheet(store, state, item) { editingItem = null }
    }
    // Clearing completed items needs a confirmation first. The dialog closes after clearCompleted
    // is called, and the undo snackbar above can then restore the items.
    if (confirmClear) {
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

// Header of the list home screen: the title row with its share and search buttons,
// the list picker card with member avatars, and the shopping mode / clear actions.
@Composable
private fun ListHomeHeader(
    store: AppStore,
    state: UiState,
    nearShop: Boolean,
    onOpenHousehold: () -> Unit,
    onSearch: () -> Unit,
    onManageLists: () -> Unit,
    onStartShopping: () -> Unit,
    onClearAll: () -> Unit,
) {
    // The counts come from currentItems on every recomposition. pendingCount chooses between the
    // shopping button and the clear button at the bottom of the card.
    val pendingCount = state.currentItems.count { !it.completed }
    val doneCount = state.currentItems.count { it.completed }
    val heading = listHeading(state)
    val members = headerMembers(state)
    val greenSoft = junttoGreenSoft()
    // syncMeta returns an icon and a label as a pair, which are unpacked here for the sync line.
    val (syncIcon, syncText) = syncMeta(state)
    // Opens the list picker under the heading. This menu is separate from the overflow menu, whose
    // open flag lives in the store.
    var listMenuOpen by remember { mutableStateOf(false) }
    // This alpha swings between 1 and 0.58, taking 850 ms each way, then reversing. It is read
    // only while nearShop, so the button stays fully opaque otherwise.
    val shopPulse by rememberInfiniteTransition(label = "shopPulse").animateFloat(
        initialValue = 1f,
        targetValue = 0.58f,
        animationSpec = infiniteRepeatable(tween(850), RepeatMode.Reverse),
        label = "shopAlpha",
    )

    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = pagePadding.dp)
            .padding(top = 4.dp, bottom = 1.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                JunttoWordmark()
                Text(
                    state.t("Compras mejor, juntos", "Shop better, together"),
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = .55f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // The share button and the member row both call the same callback that opens the share
            // sheet.
            HeaderCircleButton(Icons.Default.Share, state.t("Compartir lista", "Share list"), onOpenHousehold)
            Spacer(Modifier.width(10.dp))
            HeaderCircleButton(Icons.Default.Search, state.t("Buscar producto", "Search item"), onSearch)
            // The header's own callbacks are passed in the menu's parameter order. So "Add item"
            // runs onSearch, and "Catalog" runs onManageLists.
            ListHomeMenu(store, state, state.headerMenuOpen, onOpenHousehold, onSearch, onManageLists, onStartShopping, onClearAll)
        }

        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(greenSoft)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.ShoppingCart, null, Modifier.size(22.dp), tint = junttoGreen)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // The Box anchors the dropdown to the heading, so the picker opens just below
                    // the list title.
                    Box(contentAlignment = Alignment.TopStart) {
                        Row(
                            Modifier.clickable { listMenuOpen = true },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(heading, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Icon(Icons.Default.KeyboardArrowDown, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onBackground.copy(alpha = .45f))
                        }
                        DropdownMenu(expanded = listMenuOpen, onDismissRequest = { listMenuOpen = false }) {
                            // Lists the current household's lists by title. Without a household
                            // only the "Manage lists" entry is shown.
                            state.currentHousehold?.lists.orEmpty().forEach { list ->
                                DropdownMenuItem(text = { Text(list.name) }, onClick = {
                                    listMenuOpen = false
                                    store.selectList(list.id)
                                })
                            }
                            // The menu closes before the callback runs, so the picker is not left
                            // open behind the sheet it opens.
                            DropdownMenuItem(text = { Text(state.t("Gestionar listas", "Manage lists")) }, onClick = { listMenuOpen = false; onManageLists() })
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(syncIcon, null, Modifier.size(12.dp), tint = MaterialTheme.colorScheme.onBackground.copy(alpha = .5f))
                        Spacer(Modifier.width(5.dp))
                        // For 5 items with 2 pending while synced, this reads "5 items · 2 to buy
                        // · Synced" (or the Spanish version).
                        Text("${state.currentItems.size} ${state.t("productos", "items")} · $pendingCount ${state.t("por comprar", "to buy")} · $syncText", color = MaterialTheme.colorScheme.onBackground.copy(alpha = .55f), fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            // The whole avatar row is one tap target that opens the share sheet.
            Row(Modifier.clickable(onClick = onOpenHousehold), verticalAlignment = Alignment.CenterVertically) {
                // Negative spacing makes each avatar overlap the previous one by 11 dp, giving a
                // stacked row.
                Row(horizontalArrangement = Arrangement.spacedBy((-11).dp), verticalAlignment = Alignment.Top) {
                    members.forEach { member -> SoftAvatar(member.name, color = greenSoft) }
                }
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, state.t("Ver integrantes", "View members"), tint = MaterialTheme.colorScheme.onBackground.copy(alpha = .45f))
            }
            // Three cases: any pending item shows the shopping button; none pending but some done
            // shows "Clear all"; an empty list shows neither. For example, 3 items with 1 done
            // shows the shopping button.
            if (pendingCount > 0) {
                Box(
                    Modifier.fillMaxWidth()
                        .height(44.dp).alpha(if (nearShop) shopPulse else 1f)
                        .clip(RoundedCornerShape(22.dp))
                        .background(if (nearShop) junttoGreen else MaterialTheme.colorScheme.onBackground)
                        .clickable(onClick = onStartShopping),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.ShoppingCart, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.background)
                        Spacer(Modifier.size(8.dp))
                        Text(state.t("Iniciar modo compra", "Start shopping mode"), color = MaterialTheme.colorScheme.background, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
            } else if (doneCount > 0) {
                // This button appears only when every item is completed. It goes through the same
                // confirmation dialog as the menu entry.
                Box(
                    Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(22.dp))
                        .background(junttoDanger.copy(alpha = .10f)).clickable(onClick = onClearAll),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Delete, null, Modifier.size(16.dp), tint = junttoDanger)
                        Spacer(Modifier.size(8.dp))
                        Text(state.t("Borrar todo", "Clear all"), color = junttoDanger, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }
        }

    }
}

// Overflow menu of the header row; its open flag lives in the store.
@Composable
private fun ListHomeMenu(
    store: AppStore,
    state: UiState,
    headerMenuOpen: Boolean,
    openShare: () -> Unit,
    openAdd: () -> Unit,
    openCatalog: () -> Unit,
    openStoreMode: () -> Unit,
    clearCompleted: () -> Unit,
) {
    // The Box gives the dropdown an anchor at the icon button, so it opens next to the three-dot
    // icon.
    Box {
        // The menu's open flag lives in the store. Every entry dismisses it through the store
        // before doing its own action.
        IconButton(onClick = { store.openHeaderMenu() }) {
            Icon(Icons.Default.MoreVert, state.t("abrir menu", "open menu"))
        }
        DropdownMenu(expanded = headerMenuOpen, onDismissRequest = { store.dismissHeaderMenu() }) {
            // New list opens the store's list form with no existing list and switches to the LISTS
            // tab. ListHomeScreen shows ListManagerSheet while that form is open.
            DropdownMenuItem(text = { Text(state.t("Nueva lista", "New list")) }, onClick = { store.dismissHeaderMenu(); store.openListForm(null); store.goTo(AppTab.LISTS) })
            Divider()
            DropdownMenuItem(text = { Text(state.t("Compartir / permisos", "Share / permissions")) }, onClick = { store.dismissHeaderMenu(); openShare() })
            // The two edit entries stay visible for read-only users but are disabled. The
            // callbacks behind them also check canEdit.
            DropdownMenuItem(text = { Text(state.t("Agregar producto", "Add item")) }, enabled = state.canEdit, onClick = { store.dismissHeaderMenu(); openAdd() })
            // This entry opens the list manager sheet through the header's onManageLists callback.
            DropdownMenuItem(text = { Text(state.t("Catalogo", "Catalog")) }, onClick = { store.dismissHeaderMenu(); openCatalog() })
            DropdownMenuItem(text = { Text(state.t("Modo tienda", "Store mode")) }, onClick = { store.dismissHeaderMenu(); openStoreMode() })
            Divider()
            DropdownMenuItem(text = { Text(state.t("Borrar comprados", "Clear purchased")) }, enabled = state.canEdit, onClick = { store.dismissHeaderMenu(); clearCompleted() })
        }
    }
}

/**
 * Round 44 dp button on the surface colour with a 20 dp icon. It is used for share and search in
 * the title row.
 */
@Composable
private fun HeaderCircleButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    Box(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onBackground)
    }
}

// Blank titles and the app's default list names fall back to the generic heading.
private fun listHeading(state: UiState): String =
    state.currentList?.title?.takeIf { it.isNotBlank() && !it.equals("compra", ignoreCase = true) && !it.equals("juntto", ignoreCase = true) }
        ?: state.t("Nuestra Lista", "Our List")

// Names the older list page and the header read for the same state.
@JvmName("headerMembersOf") private fun headerMembers(state: UiState) = state.headerMembers()
/**
 * Extensions on UiState used through these names, so the header and ListScreen share one rule for
 * members and one for the sync label.
 */
@JvmName("syncMetaOf") private fun syncMeta(state: UiState) = state.syncMeta()
/**
 * Aliases used only in this file. They map lists, titles and items onto the names the list page
 * and the header read.
 */
private val GroceryList.name: String get() = title
/**
 * Uses the same fallback as the header. A title of "Compra", "juntto" or only spaces, or no
 * current list at all, shows "Our List" (or "Nuestra Lista").
 */
private val UiState.listTitle: String get() = listHeading(this)
private val UiState.items: List<GroceryItem> get() = currentItems
/**
 * Only Appearance.DARK counts as dark here. Any other appearance value gets the light
 * floating-button colour.
 */
private val UiState.darkMode: Boolean get() = appearance == Appearance.DARK
/**
 * partition puts the items matching !completed first, so the pair destructures as pending, then
 * completed.
 */
private fun UiState.pendingAndCompleted() = currentItems.partition { !it.completed }
/**
 * Product names come from Catalog.productName in the current language, so the add sheet shows
 * names in the user's language.
 */
private fun CatalogProduct.name(language: Language) = Catalog.productName(this, language)

// Up to three named household members, else the local user alone.
private fun UiState.headerMembers(): List<Member> {
    // Members with blank names are dropped before the count is taken.
    val real = currentHousehold?.members.orEmpty().filter { it.name.isNotBlank() }
    // With five members of which one has a blank name, the first three of the remaining four are
    // shown. With none, the local user's trimmed name becomes a single owner entry, and a blank
    // name gives no avatars at all.
    return when {
        real.isNotEmpty() -> real.take(3)
        // This member is built locally for display only, with role "owner" and isMe set.
        myName.trim().isNotEmpty() -> listOf(Member(name = myName.trim(), role = "owner", isMe = true))
        else -> emptyList()
    }
}

/**
 * The conditions are checked in order. For example, OFFLINE with 4 pending changes gives the
 * cloud-off icon and "4 changes pending"; OFFLINE with 0 gives "Offline"; SYNCING gives
 * "Syncing…".
 */
private fun UiState.syncMeta(): Pair<ImageVector, String> = when {
    // SYNCING is checked first, so a pending count never shows while a sync is running. Every
    // status other than SYNCING and OFFLINE falls through to "Synced".
    syncStatus == SyncStatus.SYNCING -> Icons.Filled.Sync to t("Sincronizando…", "Syncing…")
    syncStatus == SyncStatus.OFFLINE && pendingSyncCount > 0 -> Icons.Filled.CloudOff to t("$pendingSyncCount cambios pendientes", "$pendingSyncCount changes pending")
    syncStatus == SyncStatus.OFFLINE -> Icons.Filled.CloudOff to t("Sin conexión", "Offline")
    else -> Icons.Filled.CloudDone to t("Sincronizado", "Synced")
}

/**
 * Plainer list page. Unlike ListHomeScreen, adding and editing are handed to the caller through
 * onAddItem and onEditItem, while toggling and deleting go straight to the store.
 */
@Composable
fun ListScreen(
    store: AppStore,
    state: UiState,
    onAddItem: () -> Unit,
    onEditItem: (GroceryItem) -> Unit,
) {
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            JunttoWordmark()
        },
        floatingActionButton = {
            if (state.canEdit) {
                // The floating button uses a fixed dark grey, slightly darker in dark mode. It is
                // not a theme colour.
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
                .padding(horizontal = pagePadding.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            // The heading follows the same fallback as the home header.
            Text(
                text = state.listTitle,
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 8.dp, bottom = 14.dp),
            )
            // A single partition replaces the two filters used by the home screen. Each section is
            // drawn only when it has items.
            val (pending, completed) = state.pendingAndCompleted()
            // Both sections build ItemRow with the same callbacks. Toggling an item moves it to
            // the other section on the next state.
            if (pending.isNotEmpty()) {
                SectionLabel(state.t("Pendiente", "Pending"))
                Spacer(Modifier.height(8.dp))
                pending.forEach { item ->
                    ItemRow(
                        item = item,
                        state = state,
                        onToggle = { store.toggleItem(item) },
                        onEdit = { onEditItem(item) },
                        onDelete = { store.deleteItem(item.id) },
                    )
                }
            }
            if (completed.isNotEmpty()) {
                Spacer(Modifier.height(18.dp))
                SectionLabel(state.t("Completados", "Completed"))
                Spacer(Modifier.height(8.dp))
                completed.forEach { item ->
                    ItemRow(
                        item = item,
                        state = state,
                        onToggle = { store.toggleItem(item) },
                        onEdit = { onEditItem(item) },
                        onDelete = { store.deleteItem(item.id) },
                    )
                }
            }
            // The empty message appears only when both sections are empty. It is checked on the
            // full item list, not on either section.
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

/**
 * Heading of an item section: the title in capital letters, followed by a thin line that fills the
 * rest of the row.
 */
@Composable
private fun SectionLabel(title: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = title.uppercase(),
            color = JunttoGreen,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp,
        )
        // Weighted Box with no content, 1 dp high, so the rule stretches across whatever width the
        // title leaves.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(1.dp)
                .background(MaterialTheme.colorScheme.onBackground.copy(alpha = 0.15f)),
        )
    }
}

/**
 * One item row: a completion toggle, a thumbnail, the name and details, and an overflow menu.
 * Every action is sent back through the callbacks.
 */
@Composable
internal fun ItemRow(
    item: GroceryItem,
    state: UiState,
    onToggle: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // Each row keeps its own menu flag, so opening one row's menu leaves the other rows' menus
    // alone.
    var menuExpanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled for read-only users, so the circle is shown but cannot change state.
        IconButton(onClick = onToggle, enabled = state.canEdit) {
            Icon(
                imageVector = if (item.completed) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                contentDescription = null,
                tint = if (item.completed) JunttoGreen else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.4f),
            )
        }
        ProductThumb(item = item)
        Spacer(Modifier.size(12.dp))
        // Tapping the text area edits the item, but only when editing is allowed.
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
            // The quantity is cut to a whole number, so 1.5 shows as 1. A blank unit shows as
            // "unit" (or "unidad"), giving for example "2 unit · by" followed by the item's
            // addedBy value.
            Text(
                text = "${item.quantity.toInt()} ${item.unit.ifBlank { state.t("unidad", "unit") }} · ${state.t("por", "by")} ${item.addedBy}",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
                fontSize = 12.sp,
            )
        }
        Box {
            // The options button is disabled without edit rights, so Edit and Delete cannot be
            // reached from the row.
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

// Bottom sheet with a search field, category filters and the matching catalog products.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddItemSheet(store: AppStore, state: UiState, onDismiss: () -> Unit) {
    // Haptic feedback confirms each add, from free text or from a catalog product.
    val haptics = LocalHapticFeedback.current
    var query by remember { mutableStateOf("") }
    // The value "all" is the category selected when the sheet opens.
    var category by remember { mutableStateOf("all") }
    // The catalog filter runs again on every keystroke, chip change or language change. The
    // remembered result is reused on any other recomposition.
    val products = remember(query, category, state.language) {
        Catalog.filter(query, category, state.language)
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(state.t("Buscar o crear", "Search or create")) },
                trailingIcon = {
                    IconButton(onClick = {
                        val q = query.trim()
                        if (q.isNotEmpty()) {
                            // Free text is trimmed before adding, and an empty or all-space query
                            // is ignored. After a successful add the field is cleared, ready for
                            // the next item.
                            store.addItem(q)
                            haptics.buttonPress()
                            query = ""
                        }
                    }) { Icon(Icons.Filled.AddCircle, null, tint = CompraColors.Leaf) }
                },
                shape = RoundedCornerShape(14.dp)
            )
            Spacer(Modifier.height(12.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chips show only the first element of each category pair, the key that is
                // compared with the selected category.
                items(Catalog.browseCategories().map { it.first }) { cat ->
                    FilterChip(
                        selected = category == cat,
                        onClick = { category = cat },
                        label = { Text(Catalog.browseLabel(cat, state.language)) }
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // The list has a fixed height inside the sheet. The lazy list needs every key to be
            // unique, so two products with the same id would throw at runtime.
            LazyColumn(modifier = Modifier.height(420.dp)) {
                // Products are keyed by their catalog id.
                items(products, key = { it.id }) { product ->
                    ListRow(
                        title = product.name(state.language),
                        trailing = {
                            IconButton(onClick = {
                                store.addItem(catalog = product)
                                haptics.buttonPress()
                            }) { Icon(Icons.Filled.AddCircle, null, tint = CompraColors.Leaf) }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Sheet that edits an item's quantity, unit and note, then saves all three together through
 * updateItem.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItemEditorSheet(store: AppStore, state: UiState, item: GroceryItem, onDismiss: () -> Unit) {
    // The fields are seeded from the item once, when the sheet first composes. The quantity starts
    // as a whole number, so 2.5 appears as "2".
    val qtyState = remember { mutableStateOf(item.quantity.toInt().toString()) }
    val unitState = remember { mutableStateOf(item.unit) }
    val noteState = remember { mutableStateOf(item.note) }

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
                // The sheet is closed only after the update is handed to the store, so Save always
                // applies the change and then dismisses.
                onDismiss()
            }

            Spacer(Modifier.height(16.dp))
        }
    }
}

// Store-mode bottom sheet, which lists the items still to buy by category.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoreModeSheet(store: AppStore, state: UiState, onDismiss: () -> Unit) {
    // Shopping sheet: pending items grouped by catalog category, with a progress bar. Tapping an
    // item toggles it in the store.
    val haptics = LocalHapticFeedback.current
    // Pending items are worked out again from state on each recomposition. A toggled item leaves
    // this list once the new state marks it completed.
    val pending = state.currentItems.filter { !it.completed }
    val total = state.currentItems.size
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(Modifier.padding(20.dp)) {
            Text(
                state.t("Modo compra", "Shopping mode"),
                fontSize = 24.sp, fontWeight = FontWeight.Black,
            )
            // The progress is the share of items already done. For example, 8 items with 3 pending
            // give 5/8 = 0.625; an empty list gives 0 instead of dividing by zero.
            val progress = remember(total, pending) {
                { if (total == 0) 0f else (total - pending.size).toFloat() / total }
            }
            // This overload takes the progress as a lambda, so the bar reads the value when it
            // draws.
            LinearProgressIndicator(
                progress = progress,
                color = junttoGreen,
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            )
            // The list builder is remembered against the pending list, state and store. A new
            // pending list, such as after a toggle, rebuilds it.
            val listContent: LazyListScope.() -> Unit = remember(pending, state, store) {
                {
                    // Categories appear in Catalog.categoryOrder order. A pending item shows up
                    // only if its resolved category equals one of those entries.
                    Catalog.categoryOrder.forEach { cat ->
                        val items = pending.filter {
                            // The category is worked out from the item's name together with its
                            // stored category, so grouping follows the catalog's resolution.
                            Catalog.resolvedCategory(it.name, it.category) == cat
                        }
                        if (items.isNotEmpty()) {
                            // Each non-empty category gets one header item before its products.
                            // Empty categories get no header.
                            item { CategoryHeader(cat, state) }
                            items(items, key = { it.id }) { item ->
                                Row(
                                    Modifier.fillMaxWidth().clickable {
                                        // The row toggles the item and gives a light haptic tick.
                                        // The row disappears once the state no longer lists the
                                        // item as pending.
                                        store.toggleItem(item); haptics.light()
                                    }.padding(vertical = 14.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // An empty rounded square with a green border stands in for
                                    // the unchecked box. It carries no click of its own.
                                    Box(
                                        Modifier.size(28.dp)
                                            .border(2.dp, junttoGreen,
                                                RoundedCornerShape(14.dp)),
                                    )
                                    Spacer(Modifier.width(16.dp))
                                    Text(item.name, style = MaterialTheme.typography.titleMedium)
                                }
                            }
                        }
                    }
                }
            }
            // Fixed height, so the sheet scrolls inside the list and the Done button stays below
            // it.
            LazyColumn(Modifier.height(520.dp), content = listContent)
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                Text(state.t("Listo", "Done"), fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

// A catalog row of the add sheet: the title, then its trailing action.
@Composable
private fun ListRow(title: String, trailing: @Composable () -> Unit) {
    // The title takes all the width left over, which pushes the trailing action to the right edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f))
        trailing()
    }
}

// Compose 1.7 has two feedback types: a button press buzzes like a long press, a light tap ticks.
private fun HapticFeedback.buttonPress() = performHapticFeedback(HapticFeedbackType.LongPress)
/**
 * Light feedback used by the store-mode rows: the text-handle-move type.
 */
private fun HapticFeedback.light() = performHapticFeedback(HapticFeedbackType.TextHandleMove)

// State readers and writers for the list home, header and sheet states.
private fun readNewName(state: MutableState<String>): String = state.value
private fun readEditingId(state: MutableState<String>): String = state.value
private fun readEditingTitle(state: MutableState<String>): String = state.value
private fun writeEditingItem(state: MutableState<GroceryItem?>, item: GroceryItem) { state.value = item }
private fun readShopPulse(state: State<Float>): Float = state.value
private fun writeQuery(state: MutableState<String>, s: String) { state.value = s }
private fun writeCategory(state: MutableState<String>, s: String) { state.value = s }
private fun writeQuantityText(state: MutableState<String>, s: String) { state.value = s }
private fun writeUnit(state: MutableState<String>, s: String) { state.value = s }
private fun writeNote(state: MutableState<String>, s: String) { state.value = s }
private fun writeNewName(state: MutableState<String>, s: String) { state.value = s }
private fun writeEditingId(state: MutableState<String>, s: String) { state.value = s }
private fun writeEditingTitle(state: MutableState<String>, s: String) { state.value = s }
