/*
 * Like ItemContentTypeLambda, it applies contentType to items[index]; an index out of range
 * throws.
 */
package llc.deto.compra.ui.screens

class ItemContentTypeLambda2(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this.contentType.invoke(this.items[index])
    }
}
