/*
 * Ignores its argument and always returns null, whatever value is passed.
 */
package llc.deto.compra.ui.screens

private object StoreItemNoContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
