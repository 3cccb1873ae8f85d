/*
 * Makes a no-argument edit callback for one item. Each call puts the item into the shared editing
 * state, where readers of editing.value see it, but only while state.canEdit holds.
 */
package llc.deto.compra.ui.screens

import androidx.compose.runtime.MutableState

import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.store.UiState

// The list home's edit handler for one item.
internal fun editAction(state: UiState, item: GroceryItem, editing: MutableState<GroceryItem?>) = EditItemClick(state, item, editing)

class EditItemClick(
    private val state: UiState,
    private val item: GroceryItem,
    private val editing: MutableState<GroceryItem?>
) : Function0<Unit> {
    override fun invoke() {
        if (state.canEdit) {
            editing.value = item
        }
    }
}
