/*
 * Turns a per-item content-type function into the index-based one a lazy list expects by looking
 * up items[index].
 */
package llc.deto.compra.ui.screens

import llc.deto.compra.data.model.GroceryItem

private class StoreItemContentType(
    private val contentType: (GroceryItem) -> Any?,
    private val items: List<GroceryItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
