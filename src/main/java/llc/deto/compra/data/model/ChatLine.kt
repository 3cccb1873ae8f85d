/*
 * One chat message, marked as mine or not, with a random UUID id.
 */
package llc.deto.compra.data.model

import java.util.UUID

data class ChatLine(val id: String = UUID.randomUUID().toString(), val mine: Boolean, val text: String)
