/*
 * A key function that ignores its argument and always returns null.
 */
package llc.deto.compra.ui.screens

object DefaultKeyLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
