/*
 * Maps a list index to a content type by applying the given function to that item.
 */
package llc.deto.compra.ui.screens

import llc.deto.compra.data.model.GroceryItem

class ContentTypeSecond(
    private val contentType: (GroceryItem) -> Any?,
    private val items: List<GroceryItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
