/*
 * Enumerates the five modes an authentication screen can be in.
 */
package llc.deto.compra.ui.screens

enum class AuthMode { LOGIN, SIGNUP, FORGOT, RESET, LINK }
