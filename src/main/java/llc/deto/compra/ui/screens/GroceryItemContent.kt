/*
 * Renders the grocery row at one list index. It looks up the item, builds its toggle, edit and
 * delete callbacks, and hands them, with the item and state, to ItemRow. The callbacks are
 * remembered across recompositions and rebuilt only when their keys change.
 */
package llc.deto.compra.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.store.AppStore
import llc.deto.compra.data.store.UiState

class GroceryItemContent(
    private val items: List<GroceryItem>,
    private val state: UiState,
    private val store: AppStore,
    private val editing: MutableState<GroceryItem?>
) {
    @Composable
    fun invoke(
        itemsScope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val item = this.items[index]
        val onToggle = remember(state, store, item) { ToggleItemClick(state, store, item) }
        val onEdit = remember(state, item) { EditItemClick(state, item, editing) }
        val onDelete = remember(state, store, item) { DeleteItemClick(state, store, item) }
        ItemRow(
            item,
            state,
            onToggle,
            onEdit,
            onDelete
        )
    }
}
