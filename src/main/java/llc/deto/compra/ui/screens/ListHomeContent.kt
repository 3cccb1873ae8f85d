/*
 * Lays out the home list as one scrolling column: a top spacer, pending items grouped under
 * category headers in catalog order, a done section, an empty message when the current list has no
 * items, and a bottom spacer. Each row gets delete, edit and toggle callbacks from helper
 * functions, remembered per row.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import llc.deto.compra.data.catalog.Catalog
import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.store.AppStore
import llc.deto.compra.data.store.UiState
import llc.deto.compra.ui.theme.pagePadding

@Composable
internal fun BoxScope.ListHomeContent(
    pending: List<GroceryItem>, state: UiState, store: AppStore,
    done: List<GroceryItem>, editing: MutableState<GroceryItem?>
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = pagePadding.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { ListHeader() }

        // A category with no pending items gets no header, and a pending item whose resolved
        // category is not in categoryOrder is not shown at all.
        Catalog.categoryOrder.forEach { category ->
            val categoryItems = pending.filter {
                Catalog.resolvedCategory(it.name, it.category) == category
            }
            if (categoryItems.isNotEmpty()) {
                item { CategoryHeader(category, state) }
                // Keys rows by id so they keep their remembered state when items move. Keys must
                // be unique across the whole column, pending and done together.
                items(categoryItems, key = { it.id }) { item ->
                    val onDelete = remember(state, store, item) { deleteAction(state, store, item) }
                    val onEdit = remember(state, item) { editAction(state, item, editing) }
                    val onToggle = remember(state, store, item) { toggleAction(state, store, item) }
                    ItemRow(item, state, onToggle, onEdit, onDelete)
                }
            }
        }

        if (done.isNotEmpty()) {
            item { DoneSectionHeader(state) }
            items(done, key = { it.id }) { item ->
                val onDelete = remember(state, store, item) { deleteAction(state, store, item) }
                val onEdit = remember(state, item) { editAction(state, item, editing) }
                val onToggle = remember(state, store, item) { toggleAction(state, store, item) }
                ItemRow(item, state, onToggle, onEdit, onDelete)
            }
        }

        // Checks state.currentItems rather than pending and done, so the message follows the
        // store's view of the list.
        if (state.currentItems.isEmpty()) item { EmptyListMessage(state).invoke(this) }
        item { ListFooter() }
    }
}

// Room above the first section, and below the last row so the add button never covers it.
@Composable
private fun ListHeader() = Spacer(Modifier.height(4.dp))

@Composable
private fun ListFooter() = Spacer(Modifier.height(88.dp))
