/*
 * Turns a per-item key function into lookup by index.
 */
package llc.deto.compra.ui.screens

internal class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
