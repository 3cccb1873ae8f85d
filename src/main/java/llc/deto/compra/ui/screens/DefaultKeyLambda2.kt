/*
 * Like DefaultKeyLambda, any input, null included, yields null.
 */
package llc.deto.compra.ui.screens

object DefaultKeyLambda2 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
