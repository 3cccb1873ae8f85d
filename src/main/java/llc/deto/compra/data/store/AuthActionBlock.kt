/*
 * Wraps a suspending auth action so runAuth can run it.
 */
package llc.deto.compra.data.store

internal class AuthActionBlock(private val block: suspend () -> Unit) {
    suspend fun run() = block()
}
