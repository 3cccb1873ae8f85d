/*
 * Content-type function that returns null for every item, whatever its fields.
 */
package llc.deto.compra.ui.screens

import llc.deto.compra.data.model.GroceryItem

object NoContentType : (GroceryItem) -> Any? {
    override fun invoke(item: GroceryItem): Any? = null
}
