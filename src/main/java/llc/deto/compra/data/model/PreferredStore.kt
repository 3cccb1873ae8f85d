package llc.deto.compra.data.model

import java.util.UUID

/** Tienda preferida del usuario. */
data class PreferredStore(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val address: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
)
