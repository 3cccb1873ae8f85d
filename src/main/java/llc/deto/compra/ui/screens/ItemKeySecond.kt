/*
 * Resolves an index to its item's key; indices outside the list throw.
 */
package llc.deto.compra.ui.screens

import llc.deto.compra.data.model.GroceryItem

class ItemKeySecond(
    private val key: (GroceryItem) -> Any,
    private val items: List<GroceryItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
