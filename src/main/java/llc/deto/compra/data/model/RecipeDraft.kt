/*
 * Holds a recipe as a title, servings as text, and ordered ingredient and step lines.
 */
package llc.deto.compra.data.model

data class RecipeDraft(
    val title: String,
    val servings: String,
    val ingredients: List<String>,
    val steps: List<String>,
)
