package llc.deto.compra.data.model

/** A city typed by hand: name, state or province, and ISO country code. */
data class CityRef(val city: String, val region: String, val country: String)
