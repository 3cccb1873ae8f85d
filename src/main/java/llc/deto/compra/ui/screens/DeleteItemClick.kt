/*
 * Makes a no-argument delete callback for one item. Each call asks the store to delete the item by
 * its id, but only while state.canEdit holds; otherwise nothing happens.
 */
package llc.deto.compra.ui.screens

import llc.deto.compra.data.model.GroceryItem
import llc.deto.compra.data.store.AppStore
import llc.deto.compra.data.store.UiState

// The list home's delete handler for one item.
internal fun deleteAction(state: UiState, store: AppStore, item: GroceryItem) = DeleteItemClick(state, store, item)

class DeleteItemClick(
    private val state: UiState,
    private val store: AppStore,
    private val item: GroceryItem
) : Function0<Unit> {
    override fun invoke() {
        if (state.canEdit) {
            store.deleteItem(item.id)
        }
    }
}
