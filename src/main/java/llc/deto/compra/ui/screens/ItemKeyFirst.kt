/*
 * Maps a list index to a key by applying the key function to that item.
 */
package llc.deto.compra.ui.screens

import llc.deto.compra.data.model.GroceryItem

class ItemKeyFirst(
    private val key: (GroceryItem) -> Any,
    private val items: List<GroceryItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
