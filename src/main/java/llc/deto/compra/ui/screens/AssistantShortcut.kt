/*
 * Enumerates three assistant shortcut choices: Recipe, Week and Usual.
 */
package llc.deto.compra.ui.screens

enum class AssistantShortcut { Recipe, Week, Usual }
