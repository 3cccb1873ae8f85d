/*
 * Maps a list index to a key by applying key to items[index].
 */
package llc.deto.compra.ui.screens

class ItemKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this.key.invoke(this.items[index])
    }
}
