/*
 * Returns null for every item, ignoring the item's value entirely.
 */
package llc.deto.compra.ui.screens

internal object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
