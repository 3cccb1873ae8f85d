/*
 * A titled, coloured list of GroceryItem values, and new lists default to primary.
 */
package llc.deto.compra.data.model

import java.util.UUID

/**
 * syncCursor starts null, while serverVersion starts at zero.
 */
data class GroceryList(
    val id: String = UUID.randomUUID().toString(),
    val code: String = "",
    val title: String = "Juntto",
    val isPrimary: Boolean = true,
    val icon: String = "cart.fill",
    val color: String = "green",
    val items: List<GroceryItem> = emptyList(),
    val serverId: String? = null,
    val serverVersion: Int = 0,
    val syncCursor: Int? = null,
)
