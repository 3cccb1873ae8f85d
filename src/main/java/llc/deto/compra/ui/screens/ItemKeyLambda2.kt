/*
 * Like ItemKeyLambda, the index must lie within items, or the lookup throws.
 */
package llc.deto.compra.ui.screens

class ItemKeyLambda2(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this.key.invoke(this.items[index])
    }
}
