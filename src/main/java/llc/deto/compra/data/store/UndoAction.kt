/*
 * Records inserted ids and prior items for one undo, with a message and a random UUID id.
 */
package llc.deto.compra.data.store

import java.util.UUID
import llc.deto.compra.data.model.GroceryItem

data class UndoAction(
    val insertedIds: List<String>,
    val previous: List<GroceryItem>,
    val message: String,
    val id: String = UUID.randomUUID().toString(),
)
