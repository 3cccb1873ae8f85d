/*
 * Turns a list index into a content type by applying contentType to the item at that position.
 */
package llc.deto.compra.ui.screens

class ItemContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this.contentType.invoke(this.items[index])
    }
}
