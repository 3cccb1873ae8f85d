/*
 * Turns a per-item key function into an index-based key lookup over items, so the index must be
 * valid.
 */
package llc.deto.compra.ui.screens

import llc.deto.compra.data.model.GroceryItem

private class StoreItemKey(
    private val key: (GroceryItem) -> Any,
    private val items: List<GroceryItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
