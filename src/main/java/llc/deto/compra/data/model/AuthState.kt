/*
 * Four authentication states, including checking and signed in while offline.
 */
package llc.deto.compra.data.model

enum class AuthState {
    CHECKING, SIGNED_OUT, SIGNED_IN, SIGNED_IN_OFFLINE
}
