/*
 * Turns a per-item content-type function into an index lookup over a fixed item list.
 */
package llc.deto.compra.ui.screens

import llc.deto.compra.data.model.GroceryItem

class ContentTypeFirst(
    private val contentType: (GroceryItem) -> Any?,
    private val items: List<GroceryItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
