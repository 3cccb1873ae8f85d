/*
 * Makes a no-argument callback that asks the store to toggle one item by its id, only while
 * state.canEdit holds; otherwise nothing happens.
 */
package llc.deto.compra.ui.screens

import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.store.AppStore
import llc.deto.compra.data.store.UiState

// The list home's bought/pending handler for one item.
internal fun toggleAction(state: UiState, store: AppStore, item: GroceryItem) = ToggleItemClick(state, store, item)

class ToggleItemClick(
    private val state: UiState,
    private val store: AppStore,
    private val item: GroceryItem
) : Function0<Unit> {
    override fun invoke() {
        if (state.canEdit) {
            store.toggleItem(item.id)
        }
    }
}
