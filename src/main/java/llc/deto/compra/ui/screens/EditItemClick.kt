package llc.deto.compra.ui.screens

import androidx.compose.runtime.MutableState

import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.store.UiState

class EditItemClick(
    private val state: UiState,
    private val item: GroceryItem,
    private val editing: MutableState<GroceryItem?>
) : Function0<Unit> {
    override fun invoke() {
        // Only when editing is allowed does this item become the value held in editing.
        if (state.canEdit) {
            editing.value = item
        }
    }
}
