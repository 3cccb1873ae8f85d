/*
 * Describes one grocery entry with quantity, unit and note, where id and both timestamps are
 * filled in when the object is built.
 */
package llc.deto.compra.data.model

import java.util.UUID

/**
 * createdAt and updatedAt each read the clock separately, so they can differ by a millisecond.
 */
data class GroceryItem(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val addedBy: String = "",
    val completed: Boolean = false,
    val category: String = "other",
    val icon: String = "🛒",
    val quantity: Double = 1.0,
    val unit: String = "",
    val note: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val serverId: String? = null,
    val serverVersion: Int = 0,
)
