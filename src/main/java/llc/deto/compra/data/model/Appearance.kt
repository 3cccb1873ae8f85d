/*
 * Enumerates the three appearance options: SYSTEM, LIGHT and DARK.
 */
package llc.deto.compra.data.model

enum class Appearance {
    SYSTEM, LIGHT, DARK
}
