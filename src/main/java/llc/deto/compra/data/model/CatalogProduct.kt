/*
 * Catalog entry with name, category and their En variants, emoji, unit, aliases and popular flag.
 */
package llc.deto.compra.data.model

data class CatalogProduct(
    val id: String,
    val name: String,
    val nameEn: String,
    val cat: String,
    val catEn: String,
    val catKey: String? = null,
    val emoji: String,
    val unit: String = "",
    val aliases: List<String> = emptyList(),
    val popular: Boolean = false,
)
