/*
 * Groups members and grocery lists, and the derived flags treat a household with no serverId as
 * fully editable and owned.
 */
package llc.deto.compra.data.model

import java.util.UUID

data class Household(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val inviteCode: String = "",
    val members: List<Member> = emptyList(),
    val lists: List<GroceryList> = emptyList(),
    // null while the household exists only locally
    val serverId: String? = null,
    val role: String? = null,
) {
    val canEdit: Boolean get() = serverId == null || role in listOf("owner", "editor", "member")
    val isOwner: Boolean get() = serverId == null || role == "owner"
    /**
     * Falls back to the first list, then to a new default GroceryList when lists is empty.
     */
    val primaryList: GroceryList get() = lists.firstOrNull { it.isPrimary } ?: lists.firstOrNull() ?: GroceryList()
}
