package llc.deto.compra.data.model

import java.util.UUID

/**
 * The id defaults to a fresh random UUID, so members built without one never share an id.
 */
data class Member(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val role: String = "member",
    val isMe: Boolean = false
)
